/*
 * Gives typed access to a webhook list item under a LinearLayout root: three image buttons, an
 * enable switch and six text views. Both inflate methods end in bind, which looks up all ten
 * children below the root in a fixed order, stops at the first one that is absent, and passes them
 * to the private constructor. Each view is found once, so callers reach every control through the
 * final fields without searching the tree again.
 */
package hu.drareto.smsclient.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.switchmaterial.SwitchMaterial;

import hu.drareto.smsclient.R;

public final class ListItemWebhookBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton webhookDeleteButton;

  @NonNull
  public final ImageButton webhookEditButton;

  @NonNull
  public final SwitchMaterial webhookEnabledSwitch;

  @NonNull
  public final TextView webhookEvents;

  @NonNull
  public final TextView webhookLastResponseCode;

  @NonNull
  public final TextView webhookLastTriggered;

  @NonNull
  public final TextView webhookStats;

  @NonNull
  public final TextView webhookStatus;

  @NonNull
  public final ImageButton webhookTestButton;

  @NonNull
  public final TextView webhookUrl;

  /**
   * Private, so bind is the only way to build an instance, and every argument has already been
   * checked for null.
   */
  private ListItemWebhookBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton webhookDeleteButton, @NonNull ImageButton webhookEditButton,
      @NonNull SwitchMaterial webhookEnabledSwitch, @NonNull TextView webhookEvents,
      @NonNull TextView webhookLastResponseCode, @NonNull TextView webhookLastTriggered,
      @NonNull TextView webhookStats, @NonNull TextView webhookStatus,
      @NonNull ImageButton webhookTestButton, @NonNull TextView webhookUrl) {
    this.rootView = rootView;
    this.webhookDeleteButton = webhookDeleteButton;
    this.webhookEditButton = webhookEditButton;
    this.webhookEnabledSwitch = webhookEnabledSwitch;
    this.webhookEvents = webhookEvents;
    this.webhookLastResponseCode = webhookLastResponseCode;
    this.webhookLastTriggered = webhookLastTriggered;
    this.webhookStats = webhookStats;
    this.webhookStatus = webhookStatus;
    this.webhookTestButton = webhookTestButton;
    this.webhookUrl = webhookUrl;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ListItemWebhookBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, nothing is attached and the inflated root gets no container layout
    // parameters.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListItemWebhookBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false makes inflate return the layout root instead of the parent, so bind receives
    // and casts the right view. When attachToParent is true the parent must not be null, because
    // addView is called on it, and the root is attached only after inflation finishes.
    View root = inflater.inflate(R.layout.list_item_webhook, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListItemWebhookBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      // The checks run in the declared order, so with both the delete button and the URL text
      // gone, the error names webhook_delete_button, the first id tried.
      id = R.id.webhook_delete_button;
      ImageButton webhookDeleteButton = ViewBindings.findChildViewById(rootView, id);
      if (webhookDeleteButton == null) {
        break missingId;
      }

      id = R.id.webhook_edit_button;
      ImageButton webhookEditButton = ViewBindings.findChildViewById(rootView, id);
      if (webhookEditButton == null) {
        break missingId;
      }

      id = R.id.webhook_enabled_switch;
      // This is SwitchMaterial, unlike the MaterialSwitch in the subscription item. The lookup's
      // generic type must match the view class in the layout, or the assignment throws
      // ClassCastException.
      SwitchMaterial webhookEnabledSwitch = ViewBindings.findChildViewById(rootView, id);
      if (webhookEnabledSwitch == null) {
        break missingId;
      }

      id = R.id.webhook_events;
      TextView webhookEvents = ViewBindings.findChildViewById(rootView, id);
      if (webhookEvents == null) {
        break missingId;
      }

      id = R.id.webhook_last_response_code;
      TextView webhookLastResponseCode = ViewBindings.findChildViewById(rootView, id);
      if (webhookLastResponseCode == null) {
        break missingId;
      }

      id = R.id.webhook_last_triggered;
      TextView webhookLastTriggered = ViewBindings.findChildViewById(rootView, id);
      if (webhookLastTriggered == null) {
        break missingId;
      }

      id = R.id.webhook_stats;
      TextView webhookStats = ViewBindings.findChildViewById(rootView, id);
      if (webhookStats == null) {
        break missingId;
      }

      id = R.id.webhook_status;
      TextView webhookStatus = ViewBindings.findChildViewById(rootView, id);
      if (webhookStatus == null) {
        break missingId;
      }

      id = R.id.webhook_test_button;
      ImageButton webhookTestButton = ViewBindings.findChildViewById(rootView, id);
      if (webhookTestButton == null) {
        break missingId;
      }

      id = R.id.webhook_url;
      TextView webhookUrl = ViewBindings.findChildViewById(rootView, id);
      if (webhookUrl == null) {
        break missingId;
      }

      // A root that is not a LinearLayout throws ClassCastException at this cast, after all ten
      // lookups have passed.
      return new ListItemWebhookBinding((LinearLayout) rootView, webhookDeleteButton,
          webhookEditButton, webhookEnabledSwitch, webhookEvents, webhookLastResponseCode,
          webhookLastTriggered, webhookStats, webhookStatus, webhookTestButton, webhookUrl);
    }
    // getResourceName gives the id's full package:id/name form, so a missing stats view yields a
    // message ending in id/webhook_stats.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
