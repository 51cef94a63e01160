/*
 * Gives typed access to a subscription list item: its title and description text, its icon, its
 * switch, and the root row itself. Both inflate methods end in bind, which finds the four children
 * below the root in order, takes the root as subscriptionItem, and builds the instance only when
 * every lookup succeeded. subscriptionItem and getRoot therefore return the same LinearLayout.
 */
package hu.drareto.smsclient.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.materialswitch.MaterialSwitch;

import hu.drareto.smsclient.R;

public final class ListItemSubscriptionBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView subscriptionDescriptionTextView;

  @NonNull
  public final ImageView subscriptionIconImageView;

  /**
   * The same object that getRoot returns.
   */
  @NonNull
  public final LinearLayout subscriptionItem;

  @NonNull
  public final MaterialSwitch subscriptionSwitch;

  @NonNull
  public final TextView subscriptionTitleTextView;

  private ListItemSubscriptionBinding(@NonNull LinearLayout rootView,
      @NonNull TextView subscriptionDescriptionTextView,
      @NonNull ImageView subscriptionIconImageView, @NonNull LinearLayout subscriptionItem,
      @NonNull MaterialSwitch subscriptionSwitch,
      @NonNull TextView subscriptionTitleTextView) {
    this.rootView = rootView;
    this.subscriptionDescriptionTextView = subscriptionDescriptionTextView;
    this.subscriptionIconImageView = subscriptionIconImageView;
    this.subscriptionItem = subscriptionItem;
    this.subscriptionSwitch = subscriptionSwitch;
    this.subscriptionTitleTextView = subscriptionTitleTextView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ListItemSubscriptionBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so nothing is attached and no container layout parameters are applied.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListItemSubscriptionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the returned view the layout root, which bind casts; with attachToParent
    // true the parent must be non-null, since addView is called on it.
    View root = inflater.inflate(R.layout.list_item_subscription, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListItemSubscriptionBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.subscription_description_text_view;
      TextView subscriptionDescriptionTextView = ViewBindings.findChildViewById(rootView, id);
      if (subscriptionDescriptionTextView == null) {
        break missingId;
      }

      id = R.id.subscription_icon_image_view;
      ImageView subscriptionIconImageView = ViewBindings.findChildViewById(rootView, id);
      if (subscriptionIconImageView == null) {
        break missingId;
      }

      // The root is taken by cast, not by findChildViewById, because that call searches only the
      // root's children and their descendants and would never match the root itself. A root that
      // is not a LinearLayout throws ClassCastException here, before the switch and title are
      // checked.
      LinearLayout subscriptionItem = (LinearLayout) rootView;

      id = R.id.subscription_switch;
      MaterialSwitch subscriptionSwitch = ViewBindings.findChildViewById(rootView, id);
      if (subscriptionSwitch == null) {
        break missingId;
      }

      id = R.id.subscription_title_text_view;
      TextView subscriptionTitleTextView = ViewBindings.findChildViewById(rootView, id);
      if (subscriptionTitleTextView == null) {
        break missingId;
      }

      return new ListItemSubscriptionBinding((LinearLayout) rootView,
          subscriptionDescriptionTextView, subscriptionIconImageView, subscriptionItem,
          subscriptionSwitch, subscriptionTitleTextView);
    }
    // Example: a layout missing only the switch breaks out with id equal to
    // R.id.subscription_switch, so the message ends in id/subscription_switch.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
