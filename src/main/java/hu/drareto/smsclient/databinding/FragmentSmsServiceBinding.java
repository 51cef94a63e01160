/*
 * Binds the SMS service screen, whose root is a ConstraintLayout, to typed fields for a title,
 * logo, service switch and status texts, a connection details list and a default SMS handler row.
 * Inflation goes through the two inflate overloads into bind, which resolves each child by ID in a
 * fixed order and throws on the first absent one before the private constructor runs. Unlike the
 * other bindings here, one field, serviceLayout, is the root view itself rather than a looked-up
 * child, so the root is stored twice.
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
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.materialswitch.MaterialSwitch;

import hu.drareto.smsclient.R;

/**
 * With the constructor private, bind is the only route to an instance, so every field is set from
 * a finished lookup.
 */
public final class FragmentSmsServiceBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView appTitle;

  @NonNull
  public final RecyclerView connectionDetailsItemList;

  @NonNull
  public final ImageView defaultSmsHandlerChevron;

  @NonNull
  public final LinearLayout defaultSmsHandlerDetails;

  @NonNull
  public final LinearLayout defaultSmsHandlerItem;

  @NonNull
  public final TextView defaultSmsHandlerSubtitle;

  @NonNull
  public final TextView defaultSmsHandlerTitle;

  @NonNull
  public final ImageView draretoLogo;

  @NonNull
  public final ConstraintLayout serviceDetails;

  /**
   * Holds the same object as rootView; bind takes it from the root by a cast rather than by ID, so
   * it has no missing-ID check of its own.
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
  public final TextView simText;

  /**
   * Arguments are stored as given; when called from bind, rootView and serviceLayout receive the
   * same reference.
   */
  private FragmentSmsServiceBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView appTitle, @NonNull RecyclerView connectionDetailsItemList,
      @NonNull ImageView defaultSmsHandlerChevron,
      @NonNull LinearLayout defaultSmsHandlerDetails, @NonNull LinearLayout defaultSmsHandlerItem,
      @NonNull TextView defaultSmsHandlerSubtitle, @NonNull TextView defaultSmsHandlerTitle,
      @NonNull ImageView draretoLogo, @NonNull ConstraintLayout serviceDetails,
      @NonNull ConstraintLayout serviceLayout, @NonNull MaterialSwitch serviceRunningSwitch,
      @NonNull TextView serviceStatus, @NonNull LinearLayout serviceStatusRow,
      @NonNull TextView serviceText, @NonNull TextView simText) {
    this.rootView = rootView;
    this.appTitle = appTitle;
    this.connectionDetailsItemList = connectionDetailsItemList;
    this.defaultSmsHandlerChevron = defaultSmsHandlerChevron;
    this.defaultSmsHandlerDetails = defaultSmsHandlerDetails;
    this.defaultSmsHandlerItem = defaultSmsHandlerItem;
    this.defaultSmsHandlerSubtitle = defaultSmsHandlerSubtitle;
    this.defaultSmsHandlerTitle = defaultSmsHandlerTitle;
    this.draretoLogo = draretoLogo;
    this.serviceDetails = serviceDetails;
    this.serviceLayout = serviceLayout;
    this.serviceRunningSwitch = serviceRunningSwitch;
    this.serviceStatus = serviceStatus;
    this.serviceStatusRow = serviceStatusRow;
    this.serviceText = serviceText;
    this.simText = simText;
  }

  /**
   * Returns the root ConstraintLayout, which is the same object as serviceLayout.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSmsServiceBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * A null parent with attachToParent true fails at addView; otherwise the root is inflated with
   * parent's layout parameters, optionally attached, then bound.
   */
  @NonNull
  public static FragmentSmsServiceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_sms_service, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSmsServiceBinding bind(@NonNull View rootView) {
    // Looks up each required child view; the first missing one is reported by its ID.
    int id;
    // Each step stores the ID before searching so the throw below can name it; in this fixed
    // order, a layout missing both drareto_logo and sim_text reports drareto_logo, the eighth
    // lookup, and sim_text is never searched.
    missingId: {
      id = R.id.app_title;
      TextView appTitle = ViewBindings.findChildViewById(rootView, id);
      if (appTitle == null) {
        break missingId;
      }

      id = R.id.connection_details_item_list;
      RecyclerView connectionDetailsItemList = ViewBindings.findChildViewById(rootView, id);
      if (connectionDetailsItemList == null) {
        break missingId;
      }

      id = R.id.default_sms_handler_chevron;
      ImageView defaultSmsHandlerChevron = ViewBindings.findChildViewById(rootView, id);
      if (defaultSmsHandlerChevron == null) {
        break missingId;
      }

      id = R.id.default_sms_handler_details;
      LinearLayout defaultSmsHandlerDetails = ViewBindings.findChildViewById(rootView, id);
      if (defaultSmsHandlerDetails == null) {
        break missingId;
      }

      id = R.id.default_sms_handler_item;
      LinearLayout defaultSmsHandlerItem = ViewBindings.findChildViewById(rootView, id);
      if (defaultSmsHandlerItem == null) {
        break missingId;
      }

      id = R.id.default_sms_handler_subtitle;
      TextView defaultSmsHandlerSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (defaultSmsHandlerSubtitle == null) {
        break missingId;
      }

      id = R.id.default_sms_handler_title;
      TextView defaultSmsHandlerTitle = ViewBindings.findChildViewById(rootView, id);
      if (defaultSmsHandlerTitle == null) {
        break missingId;
      }

      id = R.id.drareto_logo;
      ImageView draretoLogo = ViewBindings.findChildViewById(rootView, id);
      if (draretoLogo == null) {
        break missingId;
      }

      // service_details is found among the root's descendants, so it is a nested ConstraintLayout
      // distinct from the root.
      id = R.id.service_details;
      ConstraintLayout serviceDetails = ViewBindings.findChildViewById(rootView, id);
      if (serviceDetails == null) {
        break missingId;
      }

      // No lookup or null check here: the root itself becomes serviceLayout, so this step never
      // triggers the throw, and a root that is not a ConstraintLayout fails here with
      // ClassCastException before the remaining lookups run.
      ConstraintLayout serviceLayout = (ConstraintLayout) rootView;

      // A view of another class under this ID throws ClassCastException on assignment instead of
      // reaching the null check.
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

      id = R.id.sim_text;
      TextView simText = ViewBindings.findChildViewById(rootView, id);
      if (simText == null) {
        break missingId;
      }

      // rootView is cast again and passed twice, once as the root and once as serviceLayout.
      return new FragmentSmsServiceBinding((ConstraintLayout) rootView, appTitle,
          connectionDetailsItemList, defaultSmsHandlerChevron, defaultSmsHandlerDetails,
          defaultSmsHandlerItem, defaultSmsHandlerSubtitle, defaultSmsHandlerTitle, draretoLogo,
          serviceDetails, serviceLayout, serviceRunningSwitch, serviceStatus, serviceStatusRow,
          serviceText, simText);
    }
    // Resolves the failed ID to its resource name for the message; the thrown NullPointerException
    // carries it to the caller of inflate or bind.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
