/*
 * Gives typed access to the fragment_log_tabitem layout: a ConstraintLayout root holding a
 * download text view, a linear layout, a progress bar and a scroll view. Callers either inflate
 * the layout with one of the inflate overloads or wrap an already inflated root with bind. Both
 * routes go through bind, which fills all four fields or throws, so no instance ever has a missing
 * view.
 */
package hu.drareto.smsclient.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import hu.drareto.smsclient.R;

public final class FragmentLogTabitemBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView downloadLog;

  @NonNull
  public final LinearLayout logLayout;

  @NonNull
  public final ProgressBar logProgressBar;

  @NonNull
  public final ScrollView logScrollView;

  private FragmentLogTabitemBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView downloadLog, @NonNull LinearLayout logLayout,
      @NonNull ProgressBar logProgressBar, @NonNull ScrollView logScrollView) {
    this.rootView = rootView;
    this.downloadLog = downloadLog;
    this.logLayout = logLayout;
    this.logProgressBar = logProgressBar;
    this.logScrollView = logScrollView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentLogTabitemBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the root gets no parent layout params and stays detached until
    // the caller adds it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentLogTabitemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is not forwarded to the inflater. Attachment happens through addView below,
    // so a true flag with a null parent fails there.
    View root = inflater.inflate(R.layout.fragment_log_tabitem, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentLogTabitemBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block, leaving its id for the error message.
    int id;
    // The four lookups run in field order and stop at the first miss. If both log_layout and
    // log_scroll_view were absent, id would hold log_layout when the block is left, and only that
    // name is reported.
    missingId: {
      id = R.id.download_log;
      TextView downloadLog = ViewBindings.findChildViewById(rootView, id);
      if (downloadLog == null) {
        break missingId;
      }

      id = R.id.log_layout;
      LinearLayout logLayout = ViewBindings.findChildViewById(rootView, id);
      if (logLayout == null) {
        break missingId;
      }

      id = R.id.log_progress_bar;
      ProgressBar logProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (logProgressBar == null) {
        break missingId;
      }

      id = R.id.log_scroll_view;
      ScrollView logScrollView = ViewBindings.findChildViewById(rootView, id);
      if (logScrollView == null) {
        break missingId;
      }

      return new FragmentLogTabitemBinding((ConstraintLayout) rootView, downloadLog, logLayout,
          logProgressBar, logScrollView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
