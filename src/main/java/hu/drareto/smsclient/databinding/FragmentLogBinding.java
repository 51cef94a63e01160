/*
 * Binds the fragment_log layout, whose ConstraintLayout root holds a fragment container, a top
 * toolbar and a tab row. bind resolves the three views in order and stops at the first missing
 * one, throwing an exception that names it. Either inflate overload leads to bind, and the private
 * constructor only stores what bind has found.
 */
package hu.drareto.smsclient.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.tabs.TabLayout;

import hu.drareto.smsclient.R;

public final class FragmentLogBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * A FragmentContainerView looked up like any other view. The binding only stores the reference
   * and does not touch the fragments hosted inside it.
   */
  @NonNull
  public final FragmentContainerView smsFragmentContainer;

  @NonNull
  public final MaterialToolbar topAppBar;

  @NonNull
  public final TabLayout topTab;

  private FragmentLogBinding(@NonNull ConstraintLayout rootView,
      @NonNull FragmentContainerView smsFragmentContainer, @NonNull MaterialToolbar topAppBar,
      @NonNull TabLayout topTab) {
    this.rootView = rootView;
    this.smsFragmentContainer = smsFragmentContainer;
    this.topAppBar = topAppBar;
    this.topTab = topTab;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentLogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Passing parent lets the root's layout params be built for it. The root is then added by hand
   * only when attachToParent is true, which then requires a non-null parent.
   */
  @NonNull
  public static FragmentLogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_log, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Lookups run in the order sms_fragment_container, top_app_bar, top_tab. If several ids are
   * missing, only the first in that order is reported.
   */
  @NonNull
  public static FragmentLogBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      id = R.id.sms_fragment_container;
      FragmentContainerView smsFragmentContainer = ViewBindings.findChildViewById(rootView, id);
      if (smsFragmentContainer == null) {
        break missingId;
      }

      // The same id name is used in the HTTP service config binding. Because the search is limited
      // to this root's descendants, the toolbar found is always the one in this layout.
      id = R.id.top_app_bar;
      MaterialToolbar topAppBar = ViewBindings.findChildViewById(rootView, id);
      if (topAppBar == null) {
        break missingId;
      }

      id = R.id.top_tab;
      TabLayout topTab = ViewBindings.findChildViewById(rootView, id);
      if (topTab == null) {
        break missingId;
      }

      // The root is cast to ConstraintLayout only after all three lookups succeed, so a missing
      // view is reported before any type mismatch of the root.
      return new FragmentLogBinding((ConstraintLayout) rootView, smsFragmentContainer, topAppBar,
          topTab);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
