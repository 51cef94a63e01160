/*
 * Binds the fragment_product_activation layout to typed fields: a FragmentContainerView and a
 * toolbar under a LinearLayout root. The inflate overloads and bind take the same path as the
 * other binding class: inflate, optionally attach, then look up each required id in order and
 * throw, naming the first one missing.
 */
package hu.drareto.smsclient.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;

import hu.drareto.smsclient.R;

public final class FragmentProductActivationBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * This binding only locates the container and adds no fragment to it.
   */
  @NonNull
  public final FragmentContainerView fragmentContainerView;

  @NonNull
  public final MaterialToolbar topAppBar;

  private FragmentProductActivationBinding(@NonNull LinearLayout rootView,
      @NonNull FragmentContainerView fragmentContainerView, @NonNull MaterialToolbar topAppBar) {
    this.rootView = rootView;
    this.fragmentContainerView = fragmentContainerView;
    this.topAppBar = topAppBar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentProductActivationBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentProductActivationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_product_activation, parent, false);
    // parent must be non-null whenever attachToParent is true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentProductActivationBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    // With two lookups, if fragment_container_view is absent the exception names it and
    // top_app_bar is never checked.
    missingId: {
      id = R.id.fragment_container_view;
      FragmentContainerView fragmentContainerView = ViewBindings.findChildViewById(rootView, id);
      if (fragmentContainerView == null) {
        break missingId;
      }

      id = R.id.top_app_bar;
      MaterialToolbar topAppBar = ViewBindings.findChildViewById(rootView, id);
      if (topAppBar == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a LinearLayout.
      return new FragmentProductActivationBinding((LinearLayout) rootView, fragmentContainerView,
          topAppBar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
