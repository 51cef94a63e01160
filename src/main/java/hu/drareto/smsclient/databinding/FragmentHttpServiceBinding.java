/*
 * Binds the views of the fragment_http_service layout to typed fields so callers do not need their
 * own findViewById calls. An instance comes from either inflate overload, which inflates the
 * layout and passes the root to bind, or from calling bind on a root that is already inflated.
 * bind looks up every required child by id in a fixed order. It either returns a fully populated
 * binding or throws at the first id it cannot find. serviceLayout and the root returned by getRoot
 * are the same object.
 */
package hu.drareto.smsclient.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.materialswitch.MaterialSwitch;

import hu.drareto.smsclient.R;

public final class FragmentHttpServiceBinding implements ViewBinding {
  /**
   * The top-level view, reachable only through getRoot, whose ConstraintLayout return type narrows
   * the plain View declared by ViewBinding.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Each public field is set once in the constructor from a view that bind has already found, so
   * none is null once an instance exists.
   */
  @NonNull
  public final TextView appTitle;

  @NonNull
  public final ImageButton copyApiKeyButton;

  @NonNull
  public final ImageButton copyPasswordButton;

  @NonNull
  public final ImageButton copyUrlButton;

  @NonNull
  public final ImageButton copyUserButton;

  @NonNull
  public final TextView httpApiKeyValue;

  @NonNull
  public final TextView httpPasswordValue;

  @NonNull
  public final LinearLayout httpServiceConfigDetails;

  @NonNull
  public final LinearLayout httpServiceConfigItem;

  @NonNull
  public final TextView httpUserValue;

  @NonNull
  public final LinearLayout openWebGuiItem;

  @NonNull
  public final ImageView draretoLogo;

  @NonNull
  public final ConstraintLayout serviceDetails;

  /**
   * Holds the same view as rootView, because bind fills it by casting the root rather than by
   * searching its children.
   */
  @NonNull
  public final ConstraintLayout serviceLayout;

  @NonNull
  public final MaterialSwitch serviceRunningSwitch;

  @NonNull
  public final TextView serviceStatus;

  @NonNull
  public final LinearLayout serviceStatusRow;

  @NonNull
  public final TextView serviceText;

  @NonNull
  public final LinearLayout webGuiDetails;

  @NonNull
  public final TextView webGuiUrl;

  @NonNull
  public final LinearLayout webhookDetails;

  @NonNull
  public final LinearLayout webhookItem;

  /**
   * Only bind calls this constructor, and it stores the references without checks because bind has
   * already found every view.
   */
  private FragmentHttpServiceBinding(@NonNull ConstraintLayout rootView, @NonNull TextView appTitle,
      @NonNull ImageButton copyApiKeyButton, @NonNull ImageButton copyPasswordButton,
      @NonNull ImageButton copyUrlButton, @NonNull ImageButton copyUserButton,
      @NonNull TextView httpApiKeyValue, @NonNull TextView httpPasswordValue,
      @NonNull LinearLayout httpServiceConfigDetails, @NonNull LinearLayout httpServiceConfigItem,
      @NonNull TextView httpUserValue, @NonNull LinearLayout openWebGuiItem,
      @NonNull ImageView draretoLogo, @NonNull ConstraintLayout serviceDetails,
      @NonNull ConstraintLayout serviceLayout, @NonNull MaterialSwitch serviceRunningSwitch,
      @NonNull TextView serviceStatus, @NonNull LinearLayout serviceStatusRow,
      @NonNull TextView serviceText, @NonNull LinearLayout webGuiDetails,
      @NonNull TextView webGuiUrl, @NonNull LinearLayout webhookDetails,
      @NonNull LinearLayout webhookItem) {
    this.rootView = rootView;
    this.appTitle = appTitle;
    this.copyApiKeyButton = copyApiKeyButton;
    this.copyPasswordButton = copyPasswordButton;
    this.copyUrlButton = copyUrlButton;
    this.copyUserButton = copyUserButton;
    this.httpApiKeyValue = httpApiKeyValue;
    this.httpPasswordValue = httpPasswordValue;
    this.httpServiceConfigDetails = httpServiceConfigDetails;
    this.httpServiceConfigItem = httpServiceConfigItem;
    this.httpUserValue = httpUserValue;
    this.openWebGuiItem = openWebGuiItem;
    this.draretoLogo = draretoLogo;
    this.serviceDetails = serviceDetails;
    this.serviceLayout = serviceLayout;
    this.serviceRunningSwitch = serviceRunningSwitch;
    this.serviceStatus = serviceStatus;
    this.serviceStatusRow = serviceStatusRow;
    this.serviceText = serviceText;
    this.webGuiDetails = webGuiDetails;
    this.webGuiUrl = webGuiUrl;
    this.webhookDetails = webhookDetails;
    this.webhookItem = webhookItem;
  }

  /**
   * Returns the exact view that was passed to bind.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent, the root's XML layout params are not resolved against any container, and the
   * view is not attached anywhere.
   */
  @NonNull
  public static FragmentHttpServiceBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * attachToRoot is always passed to LayoutInflater as false, so it returns the layout's own root
   * and not the parent. The parent is still passed so the root gets layout params suited to that
   * container.
   */
  @NonNull
  public static FragmentHttpServiceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_http_service, parent, false);
    // When attachToParent is true, parent must be non-null because addView is called on it. The
    // view is added before bind runs, so a bind that throws still leaves it attached.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * rootView must be a ConstraintLayout, because it is cast to one in two places. Any other type
   * causes a ClassCastException.
   */
  @NonNull
  public static FragmentHttpServiceBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // A failed lookup breaks out of this labeled block and falls through to the error code below
    // it. id is set before each lookup, so after a break it still holds the missing id. Example:
    // if copy_url_button is absent, the first three lookups succeed, id is left at
    // copy_url_button, and that name is the one reported.
    missingId: {
      id = R.id.app_title;
      // findChildViewById searches only the root's descendants, not the root itself, and returns
      // the first match in child order.
      TextView appTitle = ViewBindings.findChildViewById(rootView, id);
      if (appTitle == null) {
        break missingId;
      }

      id = R.id.copy_api_key_button;
      ImageButton copyApiKeyButton = ViewBindings.findChildViewById(rootView, id);
      if (copyApiKeyButton == null) {
        break missingId;
      }

      id = R.id.copy_password_button;
      ImageButton copyPasswordButton = ViewBindings.findChildViewById(rootView, id);
      if (copyPasswordButton == null) {
        break missingId;
      }

      id = R.id.copy_url_button;
      ImageButton copyUrlButton = ViewBindings.findChildViewById(rootView, id);
      if (copyUrlButton == null) {
        break missingId;
      }

      id = R.id.copy_user_button;
      ImageButton copyUserButton = ViewBindings.findChildViewById(rootView, id);
      if (copyUserButton == null) {
        break missingId;
      }

      id = R.id.http_api_key_value;
      TextView httpApiKeyValue = ViewBindings.findChildViewById(rootView, id);
      if (httpApiKeyValue == null) {
        break missingId;
      }

      id = R.id.http_password_value;
      TextView httpPasswordValue = ViewBindings.findChildViewById(rootView, id);
      if (httpPasswordValue == null) {
        break missingId;
      }

      id = R.id.http_service_config_details;
      LinearLayout httpServiceConfigDetails = ViewBindings.findChildViewById(rootView, id);
      if (httpServiceConfigDetails == null) {
        break missingId;
      }

      id = R.id.http_service_config_item;
      LinearLayout httpServiceConfigItem = ViewBindings.findChildViewById(rootView, id);
      if (httpServiceConfigItem == null) {
        break missingId;
      }

      id = R.id.http_user_value;
      TextView httpUserValue = ViewBindings.findChildViewById(rootView, id);
      if (httpUserValue == null) {
        break missingId;
      }

      id = R.id.open_web_gui_item;
      LinearLayout openWebGuiItem = ViewBindings.findChildViewById(rootView, id);
      if (openWebGuiItem == null) {
        break missingId;
      }

      id = R.id.drareto_logo;
      ImageView draretoLogo = ViewBindings.findChildViewById(rootView, id);
      if (draretoLogo == null) {
        break missingId;
      }

      id = R.id.service_details;
      ConstraintLayout serviceDetails = ViewBindings.findChildViewById(rootView, id);
      if (serviceDetails == null) {
        break missingId;
      }

      // The root is cast here instead of being looked up, so this step has no null check.
      ConstraintLayout serviceLayout = (ConstraintLayout) rootView;

      id = R.id.service_running_switch;
      MaterialSwitch serviceRunningSwitch = ViewBindings.findChildViewById(rootView, id);
      if (serviceRunningSwitch == null) {
        break missingId;
      }

      id = R.id.service_status;
      TextView serviceStatus = ViewBindings.findChildViewById(rootView, id);
      if (serviceStatus == null) {
        break missingId;
      }

      id = R.id.service_status_row;
      LinearLayout serviceStatusRow = ViewBindings.findChildViewById(rootView, id);
      if (serviceStatusRow == null) {
        break missingId;
      }

      id = R.id.service_text;
      TextView serviceText = ViewBindings.findChildViewById(rootView, id);
      if (serviceText == null) {
        break missingId;
      }

      id = R.id.web_gui_details;
      LinearLayout webGuiDetails = ViewBindings.findChildViewById(rootView, id);
      if (webGuiDetails == null) {
        break missingId;
      }

      id = R.id.web_gui_url;
      TextView webGuiUrl = ViewBindings.findChildViewById(rootView, id);
      if (webGuiUrl == null) {
        break missingId;
      }

      id = R.id.webhook_details;
      LinearLayout webhookDetails = ViewBindings.findChildViewById(rootView, id);
      if (webhookDetails == null) {
        break missingId;
      }

      id = R.id.webhook_item;
      LinearLayout webhookItem = ViewBindings.findChildViewById(rootView, id);
      if (webhookItem == null) {
        break missingId;
      }

      // Reached only when all twenty-one lookups have succeeded. The same cast root goes in both
      // as the binding's root and as serviceLayout.
      return new FragmentHttpServiceBinding((ConstraintLayout) rootView, appTitle,
          copyApiKeyButton, copyPasswordButton, copyUrlButton, copyUserButton, httpApiKeyValue,
          httpPasswordValue, httpServiceConfigDetails, httpServiceConfigItem, httpUserValue,
          openWebGuiItem, draretoLogo, serviceDetails, serviceLayout, serviceRunningSwitch,
          serviceStatus, serviceStatusRow, serviceText, webGuiDetails, webGuiUrl, webhookDetails,
          webhookItem);
    }
    // getResourceName turns the numeric id into its full package:type/entry name for the message.
    // It runs only on this failure path.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing instead of returning null means callers of bind or inflate never get a partly
    // filled binding.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
