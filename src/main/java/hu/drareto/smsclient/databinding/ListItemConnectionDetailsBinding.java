/*
 * Gives typed access to the eleven child views of the connection details list item, two check
 * boxes and nine text views, held under a ConstraintLayout root. Both inflate methods end in bind,
 * which looks each child up once below the root in a fixed order, stops at the first one that is
 * absent, and passes all eleven to the private constructor. Because the lookups happen once,
 * callers reach the views through the final fields without further searches. Each instance stays
 * tied to the tree it was built from.
 */
package hu.drareto.smsclient.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import hu.drareto.smsclient.R;

public final class ListItemConnectionDetailsBinding implements ViewBinding {
  /**
   * Returned by getRoot typed as ConstraintLayout, so callers need no cast to use layout-specific
   * methods.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final CheckBox allowSmsWhileRoaming;

  @NonNull
  public final TextView clearQRCode;

  @NonNull
  public final TextView clickLabelQR;

  @NonNull
  public final TextView host;

  @NonNull
  public final CheckBox incomingSmsForwardingEnabled;

  @NonNull
  public final TextView link;

  @NonNull
  public final TextView password;

  @NonNull
  public final TextView port;

  @NonNull
  public final TextView simSlotIndex;

  @NonNull
  public final TextView sms;

  @NonNull
  public final TextView username;

  /**
   * Private, so instances come only from bind, which has already checked every argument for null.
   */
  private ListItemConnectionDetailsBinding(@NonNull ConstraintLayout rootView,
      @NonNull CheckBox allowSmsWhileRoaming, @NonNull TextView clearQRCode,
      @NonNull TextView clickLabelQR, @NonNull TextView host,
      @NonNull CheckBox incomingSmsForwardingEnabled, @NonNull TextView link,
      @NonNull TextView password, @NonNull TextView port, @NonNull TextView simSlotIndex,
      @NonNull TextView sms, @NonNull TextView username) {
    this.rootView = rootView;
    this.allowSmsWhileRoaming = allowSmsWhileRoaming;
    this.clearQRCode = clearQRCode;
    this.clickLabelQR = clickLabelQR;
    this.host = host;
    this.incomingSmsForwardingEnabled = incomingSmsForwardingEnabled;
    this.link = link;
    this.password = password;
    this.port = port;
    this.simSlotIndex = simSlotIndex;
    this.sms = sms;
    this.username = username;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ListItemConnectionDetailsBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent nothing is attached, and the root gets no layout parameters from a
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListItemConnectionDetailsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps inflate returning the layout root itself, which bind casts to
    // ConstraintLayout. The parent only supplies layout parameters here, and it must be non-null
    // when attachToParent is true because addView is then called on it.
    View root = inflater.inflate(R.layout.list_item_connection_details, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListItemConnectionDetailsBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      // The order of the checks decides which id is reported when several views are absent: with
      // both host and port gone, the error names host because it is checked first.
      id = R.id.allow_sms_while_roaming;
      CheckBox allowSmsWhileRoaming = ViewBindings.findChildViewById(rootView, id);
      if (allowSmsWhileRoaming == null) {
        break missingId;
      }

      id = R.id.clearQRCode;
      TextView clearQRCode = ViewBindings.findChildViewById(rootView, id);
      if (clearQRCode == null) {
        break missingId;
      }

      id = R.id.clickLabelQR;
      TextView clickLabelQR = ViewBindings.findChildViewById(rootView, id);
      if (clickLabelQR == null) {
        break missingId;
      }

      id = R.id.host;
      TextView host = ViewBindings.findChildViewById(rootView, id);
      if (host == null) {
        break missingId;
      }

      id = R.id.incoming_sms_forwarding_enabled;
      CheckBox incomingSmsForwardingEnabled = ViewBindings.findChildViewById(rootView, id);
      if (incomingSmsForwardingEnabled == null) {
        break missingId;
      }

      id = R.id.link;
      TextView link = ViewBindings.findChildViewById(rootView, id);
      if (link == null) {
        break missingId;
      }

      id = R.id.password;
      TextView password = ViewBindings.findChildViewById(rootView, id);
      if (password == null) {
        break missingId;
      }

      id = R.id.port;
      TextView port = ViewBindings.findChildViewById(rootView, id);
      if (port == null) {
        break missingId;
      }

      id = R.id.sim_slot_index;
      TextView simSlotIndex = ViewBindings.findChildViewById(rootView, id);
      if (simSlotIndex == null) {
        break missingId;
      }

      id = R.id.sms;
      TextView sms = ViewBindings.findChildViewById(rootView, id);
      if (sms == null) {
        break missingId;
      }

      id = R.id.username;
      TextView username = ViewBindings.findChildViewById(rootView, id);
      if (username == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the layout's root is not a ConstraintLayout.
      return new ListItemConnectionDetailsBinding((ConstraintLayout) rootView, allowSmsWhileRoaming,
          clearQRCode, clickLabelQR, host, incomingSmsForwardingEnabled, link, password, port,
          simSlotIndex, sms, username);
    }
    // getResourceName turns the numeric id into a readable package:id/name string for the message,
    // such as one ending in id/sim_slot_index when that view is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
