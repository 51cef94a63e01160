/*
 * Gives typed access to the webhook screen's root, add button, empty-state text, toolbar and list.
 * Both inflate methods end in bind, which looks each required child up once below the given root,
 * stops at the first one that is absent, and hands all four to the private constructor. The final
 * fields keep one instance tied to the view tree it was built from.
 */
package hu.drareto.smsclient.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;

import hu.drareto.smsclient.R;

public final class FragmentWebhookBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton addWebhookButton;

  @NonNull
  public final TextView emptyState;

  @NonNull
  public final MaterialToolbar topAppBar;

  @NonNull
  public final RecyclerView webhookRecycler;

  private FragmentWebhookBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton addWebhookButton, @NonNull TextView emptyState,
      @NonNull MaterialToolbar topAppBar, @NonNull RecyclerView webhookRecycler) {
    this.rootView = rootView;
    this.addWebhookButton = addWebhookButton;
    this.emptyState = emptyState;
    this.topAppBar = topAppBar;
    this.webhookRecycler = webhookRecycler;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentWebhookBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so nothing is attached and the root gets no layout parameters from a
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentWebhookBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false makes inflate return the layout's own root rather than the parent, and bind
    // casts that root; when attachToParent is true, parent must be non-null because addView is
    // called on it.
    View root = inflater.inflate(R.layout.fragment_webhook, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentWebhookBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.addWebhookButton;
      MaterialButton addWebhookButton = ViewBindings.findChildViewById(rootView, id);
      if (addWebhookButton == null) {
        break missingId;
      }

      id = R.id.emptyState;
      TextView emptyState = ViewBindings.findChildViewById(rootView, id);
      if (emptyState == null) {
        break missingId;
      }

      id = R.id.topAppBar;
      MaterialToolbar topAppBar = ViewBindings.findChildViewById(rootView, id);
      if (topAppBar == null) {
        break missingId;
      }

      id = R.id.webhook_recycler;
      RecyclerView webhookRecycler = ViewBindings.findChildViewById(rootView, id);
      if (webhookRecycler == null) {
        break missingId;
      }

      // A root that is not a LinearLayout fails here with ClassCastException.
      return new FragmentWebhookBinding((LinearLayout) rootView, addWebhookButton, emptyState,
          topAppBar, webhookRecycler);
    }
    // Example: if only emptyState is absent, id still holds R.id.emptyState, and the message ends
    // with its full name in package:id/emptyState form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
