/*
 * Binds the fragment_mcp_list_inbox_tool_config layout, whose root is a LinearLayout, to twenty
 * final view fields. These are four parameter rows (filter unread, limit, mark as read,
 * subscription id), each an item layout with a title and a value text, plus a parameters section
 * title, the tool description and enabled rows, an enabled switch and the top app bar. Both
 * inflate overloads delegate to bind, which looks up all twenty ids and only then calls the
 * private constructor, so an instance never holds a null view. The tool description, enabled row,
 * switch and top app bar use the same id names as the get-SMS-subscriptions binding.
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

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.materialswitch.MaterialSwitch;

import hu.drareto.smsclient.R;

public final class FragmentMcpListInboxToolConfigBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Each parameter row is held as three fields: the LinearLayout item, a title TextView and a
   * value TextView. The same triple repeats for limit, mark as read and subscription id.
   */
  @NonNull
  public final LinearLayout filterUnreadDescriptionItem;

  @NonNull
  public final TextView filterUnreadDescriptionTitleTextView;

  @NonNull
  public final TextView filterUnreadDescriptionValue;

  @NonNull
  public final LinearLayout limitDescriptionItem;

  @NonNull
  public final TextView limitDescriptionTitleTextView;

  @NonNull
  public final TextView limitDescriptionValue;

  @NonNull
  public final LinearLayout markAsReadDescriptionItem;

  @NonNull
  public final TextView markAsReadDescriptionTitleTextView;

  @NonNull
  public final TextView markAsReadDescriptionValue;

  /**
   * A single TextView that belongs to no row triple.
   */
  @NonNull
  public final TextView parametersSectionTitle;

  @NonNull
  public final LinearLayout subscriptionIdDescriptionItem;

  @NonNull
  public final TextView subscriptionIdDescriptionTitleTextView;

  @NonNull
  public final TextView subscriptionIdDescriptionValue;

  /**
   * Same id names as in the get-SMS-subscriptions binding, so both layouts expose the description
   * row through identically named fields.
   */
  @NonNull
  public final LinearLayout toolDescriptionItem;

  @NonNull
  public final TextView toolDescriptionTitleTextView;

  @NonNull
  public final TextView toolDescriptionValue;

  @NonNull
  public final LinearLayout toolEnabledItem;

  /**
   * Apart from the toolbar, the switch is the only child that is neither a TextView nor a
   * LinearLayout.
   */
  @NonNull
  public final MaterialSwitch toolEnabledSwitch;

  @NonNull
  public final TextView toolEnabledTitleTextView;

  @NonNull
  public final MaterialToolbar topAppBar;

  /**
   * Private, so bind is the only way to construct an instance. Many parameters share the TextView
   * type, so a swapped argument in bind would still compile but wire the wrong views; the call
   * must follow this exact order.
   */
  private FragmentMcpListInboxToolConfigBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout filterUnreadDescriptionItem,
      @NonNull TextView filterUnreadDescriptionTitleTextView,
      @NonNull TextView filterUnreadDescriptionValue, @NonNull LinearLayout limitDescriptionItem,
      @NonNull TextView limitDescriptionTitleTextView, @NonNull TextView limitDescriptionValue,
      @NonNull LinearLayout markAsReadDescriptionItem,
      @NonNull TextView markAsReadDescriptionTitleTextView,
      @NonNull TextView markAsReadDescriptionValue, @NonNull TextView parametersSectionTitle,
      @NonNull LinearLayout subscriptionIdDescriptionItem,
      @NonNull TextView subscriptionIdDescriptionTitleTextView,
      @NonNull TextView subscriptionIdDescriptionValue, @NonNull LinearLayout toolDescriptionItem,
      @NonNull TextView toolDescriptionTitleTextView, @NonNull TextView toolDescriptionValue,
      @NonNull LinearLayout toolEnabledItem, @NonNull MaterialSwitch toolEnabledSwitch,
      @NonNull TextView toolEnabledTitleTextView, @NonNull MaterialToolbar topAppBar) {
    // Each field is final and assigned once here, so a binding never changes which view it points
    // at.
    this.rootView = rootView;
    this.filterUnreadDescriptionItem = filterUnreadDescriptionItem;
    this.filterUnreadDescriptionTitleTextView = filterUnreadDescriptionTitleTextView;
    this.filterUnreadDescriptionValue = filterUnreadDescriptionValue;
    this.limitDescriptionItem = limitDescriptionItem;
    this.limitDescriptionTitleTextView = limitDescriptionTitleTextView;
    this.limitDescriptionValue = limitDescriptionValue;
    this.markAsReadDescriptionItem = markAsReadDescriptionItem;
    this.markAsReadDescriptionTitleTextView = markAsReadDescriptionTitleTextView;
    this.markAsReadDescriptionValue = markAsReadDescriptionValue;
    this.parametersSectionTitle = parametersSectionTitle;
    this.subscriptionIdDescriptionItem = subscriptionIdDescriptionItem;
    this.subscriptionIdDescriptionTitleTextView = subscriptionIdDescriptionTitleTextView;
    this.subscriptionIdDescriptionValue = subscriptionIdDescriptionValue;
    this.toolDescriptionItem = toolDescriptionItem;
    this.toolDescriptionTitleTextView = toolDescriptionTitleTextView;
    this.toolDescriptionValue = toolDescriptionValue;
    this.toolEnabledItem = toolEnabledItem;
    this.toolEnabledSwitch = toolEnabledSwitch;
    this.toolEnabledTitleTextView = toolEnabledTitleTextView;
    this.topAppBar = topAppBar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentMcpListInboxToolConfigBinding inflate(@NonNull LayoutInflater inflater) {
    // Equivalent to inflate(inflater, null, false). The root is created detached, and layout_
    // attributes on its root element are dropped because there is no parent to generate params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentMcpListInboxToolConfigBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach false lets the inflater build layout params from it, while
    // attachment is left to the addView call below. A true attachToParent with a null parent fails
    // at that call.
    View root = inflater.inflate(R.layout.fragment_mcp_list_inbox_tool_config, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentMcpListInboxToolConfigBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block, leaving its id for the error message.
    int id;
    // id is reassigned before each lookup so that, on a break, it holds the first id whose view
    // was not found. For example, if limit_description_title_text_view is missing, the first four
    // lookups succeed, the fifth breaks out and id keeps that id.
    missingId: {
      id = R.id.filter_unread_description_item;
      LinearLayout filterUnreadDescriptionItem = ViewBindings.findChildViewById(rootView, id);
      if (filterUnreadDescriptionItem == null) {
        break missingId;
      }

      id = R.id.filter_unread_description_title_text_view;
      TextView filterUnreadDescriptionTitleTextView = ViewBindings.findChildViewById(rootView, id);
      if (filterUnreadDescriptionTitleTextView == null) {
        break missingId;
      }

      id = R.id.filter_unread_description_value;
      TextView filterUnreadDescriptionValue = ViewBindings.findChildViewById(rootView, id);
      if (filterUnreadDescriptionValue == null) {
        break missingId;
      }

      id = R.id.limit_description_item;
      LinearLayout limitDescriptionItem = ViewBindings.findChildViewById(rootView, id);
      if (limitDescriptionItem == null) {
        break missingId;
      }

      id = R.id.limit_description_title_text_view;
      TextView limitDescriptionTitleTextView = ViewBindings.findChildViewById(rootView, id);
      if (limitDescriptionTitleTextView == null) {
        break missingId;
      }

      id = R.id.limit_description_value;
      TextView limitDescriptionValue = ViewBindings.findChildViewById(rootView, id);
      if (limitDescriptionValue == null) {
        break missingId;
      }

      id = R.id.mark_as_read_description_item;
      LinearLayout markAsReadDescriptionItem = ViewBindings.findChildViewById(rootView, id);
      if (markAsReadDescriptionItem == null) {
        break missingId;
      }

      id = R.id.mark_as_read_description_title_text_view;
      TextView markAsReadDescriptionTitleTextView = ViewBindings.findChildViewById(rootView, id);
      if (markAsReadDescriptionTitleTextView == null) {
        break missingId;
      }

      id = R.id.mark_as_read_description_value;
      TextView markAsReadDescriptionValue = ViewBindings.findChildViewById(rootView, id);
      if (markAsReadDescriptionValue == null) {
        break missingId;
      }

      // Lookup order is alphabetical by id, so the section title is checked between the
      // mark-as-read and subscription-id rows; this order says nothing about position on screen.
      id = R.id.parameters_section_title;
      TextView parametersSectionTitle = ViewBindings.findChildViewById(rootView, id);
      if (parametersSectionTitle == null) {
        break missingId;
      }

      id = R.id.subscription_id_description_item;
      LinearLayout subscriptionIdDescriptionItem = ViewBindings.findChildViewById(rootView, id);
      if (subscriptionIdDescriptionItem == null) {
        break missingId;
      }

      id = R.id.subscription_id_description_title_text_view;
      TextView subscriptionIdDescriptionTitleTextView = ViewBindings.findChildViewById(rootView, id);
      if (subscriptionIdDescriptionTitleTextView == null) {
        break missingId;
      }

      id = R.id.subscription_id_description_value;
      TextView subscriptionIdDescriptionValue = ViewBindings.findChildViewById(rootView, id);
      if (subscriptionIdDescriptionValue == null) {
        break missingId;
      }

      id = R.id.tool_description_item;
      LinearLayout toolDescriptionItem = ViewBindings.findChildViewById(rootView, id);
      if (toolDescriptionItem == null) {
        break missingId;
      }

      id = R.id.tool_description_title_text_view;
      TextView toolDescriptionTitleTextView = ViewBindings.findChildViewById(rootView, id);
      if (toolDescriptionTitleTextView == null) {
        break missingId;
      }

      id = R.id.tool_description_value;
      TextView toolDescriptionValue = ViewBindings.findChildViewById(rootView, id);
      if (toolDescriptionValue == null) {
        break missingId;
      }

      id = R.id.tool_enabled_item;
      LinearLayout toolEnabledItem = ViewBindings.findChildViewById(rootView, id);
      if (toolEnabledItem == null) {
        break missingId;
      }

      id = R.id.tool_enabled_switch;
      MaterialSwitch toolEnabledSwitch = ViewBindings.findChildViewById(rootView, id);
      if (toolEnabledSwitch == null) {
        break missingId;
      }

      id = R.id.tool_enabled_title_text_view;
      TextView toolEnabledTitleTextView = ViewBindings.findChildViewById(rootView, id);
      if (toolEnabledTitleTextView == null) {
        break missingId;
      }

      id = R.id.top_app_bar;
      MaterialToolbar topAppBar = ViewBindings.findChildViewById(rootView, id);
      if (topAppBar == null) {
        break missingId;
      }

      // Reached only after all twenty lookups returned non-null views. The cast assumes a
      // LinearLayout root and throws ClassCastException otherwise.
      return new FragmentMcpListInboxToolConfigBinding((LinearLayout) rootView,
          filterUnreadDescriptionItem, filterUnreadDescriptionTitleTextView,
          filterUnreadDescriptionValue, limitDescriptionItem, limitDescriptionTitleTextView,
          limitDescriptionValue, markAsReadDescriptionItem, markAsReadDescriptionTitleTextView,
          markAsReadDescriptionValue, parametersSectionTitle, subscriptionIdDescriptionItem,
          subscriptionIdDescriptionTitleTextView, subscriptionIdDescriptionValue, toolDescriptionItem,
          toolDescriptionTitleTextView, toolDescriptionValue, toolEnabledItem, toolEnabledSwitch,
          toolEnabledTitleTextView, topAppBar);
    }
    // getResourceName turns the int id into package:type/name form, for example
    // hu.drareto.smsclient:id/limit_description_value, which concat appends after the fixed
    // prefix.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
