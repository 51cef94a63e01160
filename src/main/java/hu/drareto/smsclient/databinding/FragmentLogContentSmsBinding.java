/*
 * Binds the fragment_log_content_sms layout, a ConstraintLayout root holding a TabLayout and a
 * ViewPager2. inflate hands the inflated root to bind, which finds logTab first and viewPager
 * second and throws for the first one absent. Once construction finishes, both fields and the root
 * are final and non-null.
 */
package hu.drareto.smsclient.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;

import hu.drareto.smsclient.R;

public final class FragmentLogContentSmsBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TabLayout logTab;

  @NonNull
  public final ViewPager2 viewPager;

  private FragmentLogContentSmsBinding(@NonNull ConstraintLayout rootView,
      @NonNull TabLayout logTab, @NonNull ViewPager2 viewPager) {
    this.rootView = rootView;
    this.logTab = logTab;
    this.viewPager = viewPager;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentLogContentSmsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The layout root is inflated without attaching so it is the value returned. It is then added to
   * parent only when asked, which requires a non-null parent.
   */
  @NonNull
  public static FragmentLogContentSmsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_log_content_sms, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The returned binding holds the tab row and the pager side by side. Any connection between the
   * two is left to the caller.
   */
  @NonNull
  public static FragmentLogContentSmsBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id tracks the current lookup. Example: if log_tab is present but view_pager is not, the
    // break happens with id equal to R.id.view_pager, and that is the name in the exception.
    missingId: {
      id = R.id.log_tab;
      TabLayout logTab = ViewBindings.findChildViewById(rootView, id);
      if (logTab == null) {
        break missingId;
      }

      id = R.id.view_pager;
      ViewPager2 viewPager = ViewBindings.findChildViewById(rootView, id);
      if (viewPager == null) {
        break missingId;
      }

      // The root cast happens last, so a missing child is reported ahead of a wrong root type.
      return new FragmentLogContentSmsBinding((ConstraintLayout) rootView, logTab, viewPager);
    }
    // The resource name lookup is needed only to build the error text and is skipped whenever
    // binding succeeds.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
