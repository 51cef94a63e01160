/*
 * Binds the SIM access screen, a LinearLayout root holding two text views, a RecyclerView and a
 * toolbar, along the same inflate, bind and private-constructor path. bind resolves each child by
 * ID in order and throws on the first absent one, so a built instance has all four views set.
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

import hu.drareto.smsclient.R;

public final class FragmentSimAccessBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView simAccessError;

  @NonNull
  public final TextView simAccessInfo;

  @NonNull
  public final RecyclerView subscriptionsRecyclerView;

  @NonNull
  public final MaterialToolbar topAppBar;

  private FragmentSimAccessBinding(@NonNull LinearLayout rootView, @NonNull TextView simAccessError,
      @NonNull TextView simAccessInfo, @NonNull RecyclerView subscriptionsRecyclerView,
      @NonNull MaterialToolbar topAppBar) {
    this.rootView = rootView;
    this.simAccessError = simAccessError;
    this.simAccessInfo = simAccessInfo;
    this.subscriptionsRecyclerView = subscriptionsRecyclerView;
    this.topAppBar = topAppBar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSimAccessBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Same contract as the settings binding: a null parent with attachToParent true throws at
   * addView, and inflation happens before any missing view is reported.
   */
  @NonNull
  public static FragmentSimAccessBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_sim_access, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSimAccessBinding bind(@NonNull View rootView) {
    // Looks up each required child view; the first missing one is reported by its ID.
    int id;
    // Checks run in the order sim_access_error, sim_access_info, subscriptions_recycler_view,
    // top_app_bar; if the error text and the toolbar are both absent, only sim_access_error is
    // reported because the first break ends the search.
    missingId: {
      id = R.id.sim_access_error;
      TextView simAccessError = ViewBindings.findChildViewById(rootView, id);
      if (simAccessError == null) {
        break missingId;
      }

      id = R.id.sim_access_info;
      TextView simAccessInfo = ViewBindings.findChildViewById(rootView, id);
      if (simAccessInfo == null) {
        break missingId;
      }

      id = R.id.subscriptions_recycler_view;
      RecyclerView subscriptionsRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (subscriptionsRecyclerView == null) {
        break missingId;
      }

      id = R.id.top_app_bar;
      MaterialToolbar topAppBar = ViewBindings.findChildViewById(rootView, id);
      if (topAppBar == null) {
        break missingId;
      }

      // The cast requires the inflated root to be a LinearLayout; any other root type fails with
      // ClassCastException after all four children were found.
      return new FragmentSimAccessBinding((LinearLayout) rootView, simAccessError, simAccessInfo,
          subscriptionsRecyclerView, topAppBar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
