/*
 * Gives typed access to the fifteen required views of the fragment_http_service_config layout,
 * under a LinearLayout root. The usual path is inflate, then bind, then the private constructor.
 * bind checks every id in declaration order and reports the first one that is missing. Once
 * construction finishes, every field is final and non-null.
 */
package hu.drareto.smsclient.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.materialswitch.MaterialSwitch;

import hu.drareto.smsclient.R;

public final class FragmentHttpServiceConfigBinding implements ViewBinding {
  /**
   * Exposed as a LinearLayout through getRoot, so bind fails with a ClassCastException if the
   * inflated root is any other type.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText apiKeyInput;

  @NonNull
  public final LinearLayout basicAuthCredentialsRow;

  @NonNull
  public final MaterialSwitch basicAuthEnabledSwitch;

  @NonNull
  public final EditText basicAuthPasswordInput;

  @NonNull
  public final EditText basicAuthUsernameInput;

  /**
   * The same id name, copy_password_button, is bound as an ImageButton in the HTTP service
   * binding. Each binding searches only its own tree, so the two never collide, but here the view
   * must be a MaterialButton.
   */
  @NonNull
  public final MaterialButton copyPasswordButton;

  @NonNull
  public final EditText corsAllowedOriginsInput;

  @NonNull
  public final LinearLayout corsAllowedOriginsRow;

  @NonNull
  public final MaterialSwitch corsEnabledSwitch;

  @NonNull
  public final MaterialButton generateApiKeyButton;

  @NonNull
  public final MaterialButton generatePasswordButton;

  @NonNull
  public final EditText portInput;

  @NonNull
  public final MaterialButton saveButton;

  @NonNull
  public final MaterialToolbar topAppBar;

  @NonNull
  public final MaterialSwitch webGuiEnabledSwitch;

  /**
   * Stores the views bind has resolved, in the same order as the fields.
   */
  private FragmentHttpServiceConfigBinding(@NonNull LinearLayout rootView,
      @NonNull EditText apiKeyInput, @NonNull LinearLayout basicAuthCredentialsRow,
      @NonNull MaterialSwitch basicAuthEnabledSwitch, @NonNull EditText basicAuthPasswordInput,
      @NonNull EditText basicAuthUsernameInput, @NonNull MaterialButton copyPasswordButton,
      @NonNull EditText corsAllowedOriginsInput, @NonNull LinearLayout corsAllowedOriginsRow,
      @NonNull MaterialSwitch corsEnabledSwitch, @NonNull MaterialButton generateApiKeyButton,
      @NonNull MaterialButton generatePasswordButton, @NonNull EditText portInput,
      @NonNull MaterialButton saveButton, @NonNull MaterialToolbar topAppBar,
      @NonNull MaterialSwitch webGuiEnabledSwitch) {
    this.rootView = rootView;
    this.apiKeyInput = apiKeyInput;
    this.basicAuthCredentialsRow = basicAuthCredentialsRow;
    this.basicAuthEnabledSwitch = basicAuthEnabledSwitch;
    this.basicAuthPasswordInput = basicAuthPasswordInput;
    this.basicAuthUsernameInput = basicAuthUsernameInput;
    this.copyPasswordButton = copyPasswordButton;
    this.corsAllowedOriginsInput = corsAllowedOriginsInput;
    this.corsAllowedOriginsRow = corsAllowedOriginsRow;
    this.corsEnabledSwitch = corsEnabledSwitch;
    this.generateApiKeyButton = generateApiKeyButton;
    this.generatePasswordButton = generatePasswordButton;
    this.portInput = portInput;
    this.saveButton = saveButton;
    this.topAppBar = topAppBar;
    this.webGuiEnabledSwitch = webGuiEnabledSwitch;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates without a container, so the view is left detached and its root layout params from the
   * XML are not applied.
   */
  @NonNull
  public static FragmentHttpServiceConfigBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The layout is always inflated with attachToRoot false so that the returned View is the layout
   * root that bind expects, never the parent.
   */
  @NonNull
  public static FragmentHttpServiceConfigBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_http_service_config, parent, false);
    // A true flag with a null parent fails at addView, because no parent check comes first.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Works only on a root whose descendants include all fifteen ids. A root of the wrong type, or
   * one that is not a ViewGroup, ends in an exception and not in a binding.
   */
  @NonNull
  public static FragmentHttpServiceConfigBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id always holds the most recently attempted id, so breaking out of the block leaves the
    // failing one ready for the error message.
    missingId: {
      id = R.id.api_key_input;
      EditText apiKeyInput = ViewBindings.findChildViewById(rootView, id);
      if (apiKeyInput == null) {
        break missingId;
      }

      id = R.id.basic_auth_credentials_row;
      LinearLayout basicAuthCredentialsRow = ViewBindings.findChildViewById(rootView, id);
      if (basicAuthCredentialsRow == null) {
        break missingId;
      }

      id = R.id.basic_auth_enabled_switch;
      MaterialSwitch basicAuthEnabledSwitch = ViewBindings.findChildViewById(rootView, id);
      if (basicAuthEnabledSwitch == null) {
        break missingId;
      }

      id = R.id.basic_auth_password_input;
      EditText basicAuthPasswordInput = ViewBindings.findChildViewById(rootView, id);
      if (basicAuthPasswordInput == null) {
        break missingId;
      }

      id = R.id.basic_auth_username_input;
      EditText basicAuthUsernameInput = ViewBindings.findChildViewById(rootView, id);
      if (basicAuthUsernameInput == null) {
        break missingId;
      }

      id = R.id.copy_password_button;
      // The generic lookup result is cast to the declared local type on assignment. A view of
      // another type under this id throws ClassCastException here, not the missing-view exception.
      MaterialButton copyPasswordButton = ViewBindings.findChildViewById(rootView, id);
      if (copyPasswordButton == null) {
        break missingId;
      }

      id = R.id.cors_allowed_origins_input;
      EditText corsAllowedOriginsInput = ViewBindings.findChildViewById(rootView, id);
      if (corsAllowedOriginsInput == null) {
        break missingId;
      }

      id = R.id.cors_allowed_origins_row;
      LinearLayout corsAllowedOriginsRow = ViewBindings.findChildViewById(rootView, id);
      if (corsAllowedOriginsRow == null) {
        break missingId;
      }

      id = R.id.cors_enabled_switch;
      MaterialSwitch corsEnabledSwitch = ViewBindings.findChildViewById(rootView, id);
      if (corsEnabledSwitch == null) {
        break missingId;
      }

      id = R.id.generate_api_key_button;
      MaterialButton generateApiKeyButton = ViewBindings.findChildViewById(rootView, id);
      if (generateApiKeyButton == null) {
        break missingId;
      }

      id = R.id.generate_password_button;
      MaterialButton generatePasswordButton = ViewBindings.findChildViewById(rootView, id);
      if (generatePasswordButton == null) {
        break missingId;
      }

      id = R.id.port_input;
      EditText portInput = ViewBindings.findChildViewById(rootView, id);
      if (portInput == null) {
        break missingId;
      }

      id = R.id.save_button;
      MaterialButton saveButton = ViewBindings.findChildViewById(rootView, id);
      if (saveButton == null) {
        break missingId;
      }

      // top_app_bar is also bound in the log binding. Lookups stay scoped to this root, so only
      // this layout's toolbar is found.
      id = R.id.top_app_bar;
      MaterialToolbar topAppBar = ViewBindings.findChildViewById(rootView, id);
      if (topAppBar == null) {
        break missingId;
      }

      id = R.id.web_gui_enabled_switch;
      MaterialSwitch webGuiEnabledSwitch = ViewBindings.findChildViewById(rootView, id);
      if (webGuiEnabledSwitch == null) {
        break missingId;
      }

      // Reached only after web_gui_enabled_switch, the last id, is found.
      return new FragmentHttpServiceConfigBinding((LinearLayout) rootView, apiKeyInput,
          basicAuthCredentialsRow, basicAuthEnabledSwitch, basicAuthPasswordInput,
          basicAuthUsernameInput, copyPasswordButton, corsAllowedOriginsInput,
          corsAllowedOriginsRow, corsEnabledSwitch, generateApiKeyButton, generatePasswordButton,
          portInput, saveButton, topAppBar, webGuiEnabledSwitch);
    }
    // Converts the failing id into a readable resource name for the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
