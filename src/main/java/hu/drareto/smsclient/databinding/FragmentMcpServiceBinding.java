/*
 * Binds the MCP service screen layout, whose root is a ConstraintLayout, to typed fields for its
 * status row, running switch, endpoint list and default SMS handler section. inflate creates the
 * tree and calls bind, which looks up fifteen children by id in a fixed order and builds the
 * object through the private constructor, or throws with the name of the first missing id. The
 * root is also exposed as serviceLayout, taken directly from the view passed to bind instead of
 * looked up.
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
 * Every instance is built by bind with all sixteen views non-null; the fields are final, so one
 * binding always refers to one view tree.
 */
public final class FragmentMcpServiceBinding implements ViewBinding {
  /**
   * The same object as serviceLayout; both come from casting the view given to bind.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView apiEndpoint;

  @NonNull
  public final RecyclerView apiEndpointItemList;

  @NonNull
  public final TextView appTitle;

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
   * Holds the root itself rather than a child, because the id search used by bind skips the root
   * view and would never find it.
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

  /**
   * Private, so bind is the only source of instances; it stores references without checks.
   */
  private FragmentMcpServiceBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView apiEndpoint, @NonNull RecyclerView apiEndpointItemList,
      @NonNull TextView appTitle, @NonNull ImageView defaultSmsHandlerChevron,
      @NonNull LinearLayout defaultSmsHandlerDetails, @NonNull LinearLayout defaultSmsHandlerItem,
      @NonNull TextView defaultSmsHandlerSubtitle, @NonNull TextView defaultSmsHandlerTitle,
      @NonNull ImageView draretoLogo, @NonNull ConstraintLayout serviceDetails,
      @NonNull ConstraintLayout serviceLayout, @NonNull MaterialSwitch serviceRunningSwitch,
      @NonNull TextView serviceStatus, @NonNull LinearLayout serviceStatusRow,
      @NonNull TextView serviceText) {
    this.rootView = rootView;
    this.apiEndpoint = apiEndpoint;
    this.apiEndpointItemList = apiEndpointItemList;
    this.appTitle = appTitle;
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
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentMcpServiceBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentMcpServiceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching so that the returned view is the layout's own ConstraintLayout,
    // not the parent, which bind then casts.
    View root = inflater.inflate(R.layout.fragment_mcp_service, parent, false);
    if (attachToParent) {
      // parent must be non-null here when attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Either returns a binding with every view present or throws; a missing id ends the sequence at
   * its first occurrence in lookup order.
   */
  @NonNull
  public static FragmentMcpServiceBinding bind(@NonNull View rootView) {
    // Each lookup records its id first so a missing view can be named in the exception.
    int id;
    missingId: {
      // The generic lookup casts to TextView on assignment, so a view of another class with this
      // id throws ClassCastException instead of the missing-id error.
      id = R.id.api_endpoint;
      TextView apiEndpoint = ViewBindings.findChildViewById(rootView, id);
      if (apiEndpoint == null) {
        break missingId;
      }

      id = R.id.api_endpoint_item_list;
      RecyclerView apiEndpointItemList = ViewBindings.findChildViewById(rootView, id);
      if (apiEndpointItemList == null) {
        break missingId;
      }

      id = R.id.app_title;
      TextView appTitle = ViewBindings.findChildViewById(rootView, id);
      if (appTitle == null) {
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

      id = R.id.service_details;
      ConstraintLayout serviceDetails = ViewBindings.findChildViewById(rootView, id);
      if (serviceDetails == null) {
        break missingId;
      }

      // Taken by cast in the middle of the sequence and not checked for null. A root that is not a
      // ConstraintLayout therefore fails here, after the first ten lookups and before
      // service_running_switch and the rest are checked.
      ConstraintLayout serviceLayout = (ConstraintLayout) rootView;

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

      // rootView is cast again for the root parameter; both casts yield the same object, which
      // getRoot returns.
      return new FragmentMcpServiceBinding((ConstraintLayout) rootView, apiEndpoint,
          apiEndpointItemList, appTitle, defaultSmsHandlerChevron, defaultSmsHandlerDetails,
          defaultSmsHandlerItem, defaultSmsHandlerSubtitle, defaultSmsHandlerTitle, draretoLogo,
          serviceDetails, serviceLayout, serviceRunningSwitch, serviceStatus, serviceStatusRow,
          serviceText);
    }
    // id still holds the value from the step that broke out, so the message names exactly that
    // view's resource.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
