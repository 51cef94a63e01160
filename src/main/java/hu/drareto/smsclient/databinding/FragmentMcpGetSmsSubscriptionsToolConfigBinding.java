/*
 * Binds the fragment_mcp_get_sms_subscriptions_tool_config layout, whose root is a LinearLayout,
 * to final fields for its top app bar, an enabled switch with its title and row, and a description
 * row with title and value text. inflate builds the view tree and hands it to bind. bind resolves
 * seven child views by id and only then calls the private constructor, so every field is non-null
 * once an instance exists. The root is kept private and returned through getRoot for the host to
 * attach or use as its view.
 */
package hu.drareto.smsclient.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.materialswitch.MaterialSwitch;

import hu.drareto.smsclient.R;

public final class FragmentMcpGetSmsSubscriptionsToolConfigBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout toolDescriptionItem;

  @NonNull
  public final TextView toolDescriptionTitleTextView;

  @NonNull
  public final TextView toolDescriptionValue;

  @NonNull
  public final LinearLayout toolEnabledItem;

  @NonNull
  public final MaterialSwitch toolEnabledSwitch;

  @NonNull
  public final TextView toolEnabledTitleTextView;

  @NonNull
  public final MaterialToolbar topAppBar;

  private FragmentMcpGetSmsSubscriptionsToolConfigBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout toolDescriptionItem,
      @NonNull TextView toolDescriptionTitleTextView, @NonNull TextView toolDescriptionValue,
      @NonNull LinearLayout toolEnabledItem, @NonNull MaterialSwitch toolEnabledSwitch,
      @NonNull TextView toolEnabledTitleTextView, @NonNull MaterialToolbar topAppBar) {
    this.rootView = rootView;
    this.toolDescriptionItem = toolDescriptionItem;
    this.toolDescriptionTitleTextView = toolDescriptionTitleTextView;
    this.toolDescriptionValue = toolDescriptionValue;
    this.toolEnabledItem = toolEnabledItem;
    this.toolEnabledSwitch = toolEnabledSwitch;
    this.toolEnabledTitleTextView = toolEnabledTitleTextView;
    this.topAppBar = topAppBar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Returns the same root view that bind received, typed as LinearLayout.
    return rootView;
  }

  @NonNull
  public static FragmentMcpGetSmsSubscriptionsToolConfigBinding inflate(
      @NonNull LayoutInflater inflater) {
    // Delegates with no parent and no attach, so layout_ attributes on the root element are not
    // resolved against any container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentMcpGetSmsSubscriptionsToolConfigBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is never forwarded to the inflater. The root is added with addView instead,
    // which needs a non-null parent when the flag is true.
    View root = inflater.inflate(R.layout.fragment_mcp_get_sms_subscriptions_tool_config, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentMcpGetSmsSubscriptionsToolConfigBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block, leaving its id for the error message.
    int id;
    // Lookups go top to bottom in alphabetical id order, and id always holds the last id tried.
    // After a break it therefore names the first view that was not found: tool_enabled_switch when
    // the switch is missing, even if top_app_bar is absent too.
    missingId: {
      id = R.id.tool_description_item;
      LinearLayout toolDescriptionItem = ViewBindings.findChildViewById(rootView, id);
      if (toolDescriptionItem == null) {
        break missingId;
      }

      id = R.id.tool_description_title_text_view;
      TextView toolDescriptionTitleTextView = ViewBindings.findChildViewById(rootView, id);
      if (toolDescriptionTitleTextView == null) {
        break missingId;
      }

      id = R.id.tool_description_value;
      TextView toolDescriptionValue = ViewBindings.findChildViewById(rootView, id);
      if (toolDescriptionValue == null) {
        break missingId;
      }

      id = R.id.tool_enabled_item;
      LinearLayout toolEnabledItem = ViewBindings.findChildViewById(rootView, id);
      if (toolEnabledItem == null) {
        break missingId;
      }

      id = R.id.tool_enabled_switch;
      MaterialSwitch toolEnabledSwitch = ViewBindings.findChildViewById(rootView, id);
      if (toolEnabledSwitch == null) {
        break missingId;
      }

      id = R.id.tool_enabled_title_text_view;
      TextView toolEnabledTitleTextView = ViewBindings.findChildViewById(rootView, id);
      if (toolEnabledTitleTextView == null) {
        break missingId;
      }

      id = R.id.top_app_bar;
      MaterialToolbar topAppBar = ViewBindings.findChildViewById(rootView, id);
      if (topAppBar == null) {
        break missingId;
      }

      // The cast relies on the layout's root being a LinearLayout; a root of another type raises
      // ClassCastException instead of the missing-view error.
      return new FragmentMcpGetSmsSubscriptionsToolConfigBinding((LinearLayout) rootView,
          toolDescriptionItem, toolDescriptionTitleTextView, toolDescriptionValue, toolEnabledItem,
          toolEnabledSwitch, toolEnabledTitleTextView, topAppBar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
