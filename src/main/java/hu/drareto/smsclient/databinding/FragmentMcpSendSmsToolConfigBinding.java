/*
 * Binds the SMS-sending tool configuration layout to typed fields. inflate turns the layout
 * resource into a view tree, and bind looks up each required child by id in a fixed order and
 * passes them all to the private constructor. The caller holds the returned object and reads its
 * public fields or getRoot; the object keeps no other state. Most fields come in rows of a
 * LinearLayout item, a title TextView and a value TextView; the enabled row pairs its title with a
 * MaterialSwitch instead of a value. If any id is absent, bind throws before an object exists, so
 * every instance holds all its views.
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

public final class FragmentMcpSendSmsToolConfigBinding implements ViewBinding {
  /**
   * The top-level LinearLayout of the inflated tree; it is kept private and exposed only through
   * getRoot, which narrows ViewBinding's View return type to LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Start of the row groups: each LinearLayout item here has matching TitleTextView and Value
   * fields below it, found by separate ids, so callers can set the value text without touching the
   * row container.
   */
  @NonNull
  public final LinearLayout maxRetryCountItem;

  @NonNull
  public final TextView maxRetryCountTitleTextView;

  @NonNull
  public final TextView maxRetryCountValue;

  /**
   * Section headers are plain TextViews with no row container; this one heads the three parameter
   * description rows, and retrySectionTitle heads the two retry rows.
   */
  @NonNull
  public final TextView parametersSectionTitle;

  @NonNull
  public final LinearLayout retryDelayItem;

  @NonNull
  public final TextView retryDelayTitleTextView;

  @NonNull
  public final TextView retryDelayValue;

  @NonNull
  public final TextView retrySectionTitle;

  @NonNull
  public final LinearLayout smsTextDescriptionItem;

  @NonNull
  public final TextView smsTextDescriptionTitleTextView;

  @NonNull
  public final TextView smsTextDescriptionValue;

  @NonNull
  public final LinearLayout subscriptionIdDescriptionItem;

  @NonNull
  public final TextView subscriptionIdDescriptionTitleTextView;

  @NonNull
  public final TextView subscriptionIdDescriptionValue;

  @NonNull
  public final LinearLayout toPhoneNumberDescriptionItem;

  @NonNull
  public final TextView toPhoneNumberDescriptionTitleTextView;

  @NonNull
  public final TextView toPhoneNumberDescriptionValue;

  @NonNull
  public final LinearLayout toolDescriptionItem;

  @NonNull
  public final TextView toolDescriptionTitleTextView;

  @NonNull
  public final TextView toolDescriptionValue;

  @NonNull
  public final LinearLayout toolEnabledItem;

  /**
   * The only interactive control bound here besides the toolbar; its row has a title but no value
   * text, unlike the other rows.
   */
  @NonNull
  public final MaterialSwitch toolEnabledSwitch;

  @NonNull
  public final TextView toolEnabledTitleTextView;

  /**
   * Looked up last in bind, so if several ids are absent, any other missing id is reported instead
   * of this one.
   */
  @NonNull
  public final MaterialToolbar topAppBar;

  /**
   * Stores the views exactly as bind found them; it checks nothing itself and relies on bind
   * having rejected every null first.
   */
  private FragmentMcpSendSmsToolConfigBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout maxRetryCountItem, @NonNull TextView maxRetryCountTitleTextView,
      @NonNull TextView maxRetryCountValue, @NonNull TextView parametersSectionTitle,
      @NonNull LinearLayout retryDelayItem, @NonNull TextView retryDelayTitleTextView,
      @NonNull TextView retryDelayValue, @NonNull TextView retrySectionTitle,
      @NonNull LinearLayout smsTextDescriptionItem,
      @NonNull TextView smsTextDescriptionTitleTextView, @NonNull TextView smsTextDescriptionValue,
      @NonNull LinearLayout subscriptionIdDescriptionItem,
      @NonNull TextView subscriptionIdDescriptionTitleTextView,
      @NonNull TextView subscriptionIdDescriptionValue,
      @NonNull LinearLayout toPhoneNumberDescriptionItem,
      @NonNull TextView toPhoneNumberDescriptionTitleTextView,
      @NonNull TextView toPhoneNumberDescriptionValue, @NonNull LinearLayout toolDescriptionItem,
      @NonNull TextView toolDescriptionTitleTextView, @NonNull TextView toolDescriptionValue,
      @NonNull LinearLayout toolEnabledItem, @NonNull MaterialSwitch toolEnabledSwitch,
      @NonNull TextView toolEnabledTitleTextView, @NonNull MaterialToolbar topAppBar) {
    this.rootView = rootView;
    this.maxRetryCountItem = maxRetryCountItem;
    this.maxRetryCountTitleTextView = maxRetryCountTitleTextView;
    this.maxRetryCountValue = maxRetryCountValue;
    this.parametersSectionTitle = parametersSectionTitle;
    this.retryDelayItem = retryDelayItem;
    this.retryDelayTitleTextView = retryDelayTitleTextView;
    this.retryDelayValue = retryDelayValue;
    this.retrySectionTitle = retrySectionTitle;
    this.smsTextDescriptionItem = smsTextDescriptionItem;
    this.smsTextDescriptionTitleTextView = smsTextDescriptionTitleTextView;
    this.smsTextDescriptionValue = smsTextDescriptionValue;
    this.subscriptionIdDescriptionItem = subscriptionIdDescriptionItem;
    this.subscriptionIdDescriptionTitleTextView = subscriptionIdDescriptionTitleTextView;
    this.subscriptionIdDescriptionValue = subscriptionIdDescriptionValue;
    this.toPhoneNumberDescriptionItem = toPhoneNumberDescriptionItem;
    this.toPhoneNumberDescriptionTitleTextView = toPhoneNumberDescriptionTitleTextView;
    this.toPhoneNumberDescriptionValue = toPhoneNumberDescriptionValue;
    this.toolDescriptionItem = toolDescriptionItem;
    this.toolDescriptionTitleTextView = toolDescriptionTitleTextView;
    this.toolDescriptionValue = toolDescriptionValue;
    this.toolEnabledItem = toolEnabledItem;
    this.toolEnabledSwitch = toolEnabledSwitch;
    this.toolEnabledTitleTextView = toolEnabledTitleTextView;
    this.topAppBar = topAppBar;
  }

  /**
   * Returns the same LinearLayout that bind cast from the view it was given, so callers can hand
   * it to a fragment as its content view.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Passes no parent, so the layout's root is inflated without a parent to resolve its layout
   * parameters against, and nothing is attached.
   */
  @NonNull
  public static FragmentMcpSendSmsToolConfigBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, parent must be non-null, since it is dereferenced to add the
   * view; with a null parent and false, it behaves like the one-argument form.
   */
  @NonNull
  public static FragmentMcpSendSmsToolConfigBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attach set to false, because LayoutInflater returns the parent rather
    // than the new view when attaching, and bind needs the layout's own root to cast to
    // LinearLayout.
    View root = inflater.inflate(R.layout.fragment_mcp_send_sms_tool_config, parent, false);
    // Attaching happens only after inflation, and before bind runs, so a missing id still throws
    // even though the view is already in the parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Works on any view tree, inflated here or elsewhere; it either returns a fully populated
   * binding or throws, and never returns a partial one.
   */
  @NonNull
  public static FragmentMcpSendSmsToolConfigBinding bind(@NonNull View rootView) {
    // Each lookup records its id first so a missing view can be named in the exception.
    int id;
    // The labeled block acts as a single failure exit: every break skips the constructor call and
    // falls through to the throw, with id still naming the lookup that failed.
    missingId: {
      id = R.id.max_retry_count_item;
      // findChildViewById searches the views below rootView and skips rootView itself; its generic
      // result is cast to the declared type on assignment, so a view of the wrong class fails here
      // with a ClassCastException instead of reaching the missing-id path.
      LinearLayout maxRetryCountItem = ViewBindings.findChildViewById(rootView, id);
      if (maxRetryCountItem == null) {
        break missingId;
      }

      id = R.id.max_retry_count_title_text_view;
      TextView maxRetryCountTitleTextView = ViewBindings.findChildViewById(rootView, id);
      if (maxRetryCountTitleTextView == null) {
        break missingId;
      }

      id = R.id.max_retry_count_value;
      TextView maxRetryCountValue = ViewBindings.findChildViewById(rootView, id);
      if (maxRetryCountValue == null) {
        break missingId;
      }

      id = R.id.parameters_section_title;
      TextView parametersSectionTitle = ViewBindings.findChildViewById(rootView, id);
      if (parametersSectionTitle == null) {
        break missingId;
      }

      id = R.id.retry_delay_item;
      LinearLayout retryDelayItem = ViewBindings.findChildViewById(rootView, id);
      if (retryDelayItem == null) {
        break missingId;
      }

      id = R.id.retry_delay_title_text_view;
      TextView retryDelayTitleTextView = ViewBindings.findChildViewById(rootView, id);
      if (retryDelayTitleTextView == null) {
        break missingId;
      }

      id = R.id.retry_delay_value;
      TextView retryDelayValue = ViewBindings.findChildViewById(rootView, id);
      if (retryDelayValue == null) {
        break missingId;
      }

      id = R.id.retry_section_title;
      TextView retrySectionTitle = ViewBindings.findChildViewById(rootView, id);
      if (retrySectionTitle == null) {
        break missingId;
      }

      id = R.id.sms_text_description_item;
      LinearLayout smsTextDescriptionItem = ViewBindings.findChildViewById(rootView, id);
      if (smsTextDescriptionItem == null) {
        break missingId;
      }

      id = R.id.sms_text_description_title_text_view;
      TextView smsTextDescriptionTitleTextView = ViewBindings.findChildViewById(rootView, id);
      if (smsTextDescriptionTitleTextView == null) {
        break missingId;
      }

      id = R.id.sms_text_description_value;
      TextView smsTextDescriptionValue = ViewBindings.findChildViewById(rootView, id);
      if (smsTextDescriptionValue == null) {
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

      id = R.id.to_phone_number_description_item;
      LinearLayout toPhoneNumberDescriptionItem = ViewBindings.findChildViewById(rootView, id);
      if (toPhoneNumberDescriptionItem == null) {
        break missingId;
      }

      id = R.id.to_phone_number_description_title_text_view;
      TextView toPhoneNumberDescriptionTitleTextView = ViewBindings.findChildViewById(rootView, id);
      if (toPhoneNumberDescriptionTitleTextView == null) {
        break missingId;
      }

      id = R.id.to_phone_number_description_value;
      TextView toPhoneNumberDescriptionValue = ViewBindings.findChildViewById(rootView, id);
      if (toPhoneNumberDescriptionValue == null) {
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

      // Lookups run top to bottom, and the first missing id stops the sequence, so the exception
      // names only that one.
      id = R.id.top_app_bar;
      MaterialToolbar topAppBar = ViewBindings.findChildViewById(rootView, id);
      if (topAppBar == null) {
        break missingId;
      }

      // Reached only when all twenty-four lookups succeeded; the cast of rootView to LinearLayout
      // happens only here, so a root of another type fails after every child was found.
      return new FragmentMcpSendSmsToolConfigBinding((LinearLayout) rootView, maxRetryCountItem,
          maxRetryCountTitleTextView, maxRetryCountValue, parametersSectionTitle, retryDelayItem,
          retryDelayTitleTextView, retryDelayValue, retrySectionTitle, smsTextDescriptionItem,
          smsTextDescriptionTitleTextView, smsTextDescriptionValue, subscriptionIdDescriptionItem,
          subscriptionIdDescriptionTitleTextView, subscriptionIdDescriptionValue,
          toPhoneNumberDescriptionItem, toPhoneNumberDescriptionTitleTextView,
          toPhoneNumberDescriptionValue, toolDescriptionItem, toolDescriptionTitleTextView,
          toolDescriptionValue, toolEnabledItem, toolEnabledSwitch, toolEnabledTitleTextView,
          topAppBar);
    }
    // Turns the numeric id left over from the failed step into its full resource name. For
    // example, if tool_enabled_switch is absent, the message ends with that view's
    // package-qualified resource name.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown as a NullPointerException rather than returning null, which matches the @NonNull
    // promise on bind's return value.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
