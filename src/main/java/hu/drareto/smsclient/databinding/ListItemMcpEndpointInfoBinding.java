/*
 * Gives typed access to the endpoint info list item's two text views under a LinearLayout root.
 * Both inflate methods end in bind, which looks up the API endpoint view and then the details view
 * below the root. It builds the instance only when both exist.
 */
package hu.drareto.smsclient.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import hu.drareto.smsclient.R;

public final class ListItemMcpEndpointInfoBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView apiEndpoint;

  @NonNull
  public final TextView details;

  private ListItemMcpEndpointInfoBinding(@NonNull LinearLayout rootView,
      @NonNull TextView apiEndpoint, @NonNull TextView details) {
    this.rootView = rootView;
    this.apiEndpoint = apiEndpoint;
    this.details = details;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ListItemMcpEndpointInfoBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent nothing is attached to a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListItemMcpEndpointInfoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false makes inflate return the layout root rather than the parent, so bind can cast
    // it; attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.list_item_mcp_endpoint_info, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListItemMcpEndpointInfoBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.api_endpoint;
      TextView apiEndpoint = ViewBindings.findChildViewById(rootView, id);
      if (apiEndpoint == null) {
        break missingId;
      }

      id = R.id.details;
      TextView details = ViewBindings.findChildViewById(rootView, id);
      if (details == null) {
        break missingId;
      }

      // A root that is not a LinearLayout fails the cast with ClassCastException.
      return new ListItemMcpEndpointInfoBinding((LinearLayout) rootView, apiEndpoint, details);
    }
    // Since api_endpoint is checked first, a layout lacking both views reports api_endpoint, not
    // details.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
