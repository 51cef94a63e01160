/*
 * Binds the views of the fragment_product_activation_content layout to typed, final fields so
 * callers can reach them without their own findViewById calls. Callers either inflate the layout
 * through one of the two inflate methods or pass an already inflated root to bind, and both routes
 * end in bind. bind looks up every required ID in a fixed order and stops at the first one it
 * cannot find, throwing a NullPointerException that names that ID. Only when all eighteen views
 * are found does it call the private constructor, which stores them once. After that the binding
 * holds no changing state.
 */
package hu.drareto.smsclient.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import hu.drareto.smsclient.R;

/**
 * Instances can only come from bind, because the constructor is private, so every public field has
 * been checked as found before it is assigned.
 */
public final class FragmentProductActivationContentBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot, whose return type is ScrollView rather than the
   * plain View that ViewBinding declares.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final ImageView activateManuallyChevronImageView;

  @NonNull
  public final LinearLayout activateManuallyItem;

  @NonNull
  public final TextView activateManuallySubtitleTextView;

  @NonNull
  public final TextView activateManuallyTitleTextView;

  @NonNull
  public final LinearLayout activateOnlineItem;

  @NonNull
  public final ImageView activateOnlineItemChevronImageView;

  @NonNull
  public final TextView activateOnlineSubtitleTextView;

  @NonNull
  public final TextView activateOnlineTitleTextView;

  @NonNull
  public final LinearLayout activationSectionContainer;

  @NonNull
  public final TextView activationSectionTitleTextView;

  /**
   * This is the text field itself, while licenseCodeInputLayout below is its wrapping layout; each
   * has its own ID and is looked up separately, so a layout missing either one fails to bind.
   */
  @NonNull
  public final TextInputEditText licenseCodeEditText;

  @NonNull
  public final TextInputLayout licenseCodeInputLayout;

  @NonNull
  public final TextView licenseErrorView;

  @NonNull
  public final TextView licenseInfoView;

  @NonNull
  public final ImageView purchaseLicenseChevronImageView;

  @NonNull
  public final LinearLayout purchaseLicenseItem;

  @NonNull
  public final TextView purchaseLicenseSubtitleTextView;

  @NonNull
  public final TextView purchaseLicenseTitleTextView;

  private FragmentProductActivationContentBinding(@NonNull ScrollView rootView,
      @NonNull ImageView activateManuallyChevronImageView,
      @NonNull LinearLayout activateManuallyItem,
      @NonNull TextView activateManuallySubtitleTextView,
      @NonNull TextView activateManuallyTitleTextView, @NonNull LinearLayout activateOnlineItem,
      @NonNull ImageView activateOnlineItemChevronImageView,
      @NonNull TextView activateOnlineSubtitleTextView,
      @NonNull TextView activateOnlineTitleTextView,
      @NonNull LinearLayout activationSectionContainer,
      @NonNull TextView activationSectionTitleTextView,
      @NonNull TextInputEditText licenseCodeEditText,
      @NonNull TextInputLayout licenseCodeInputLayout, @NonNull TextView licenseErrorView,
      @NonNull TextView licenseInfoView, @NonNull ImageView purchaseLicenseChevronImageView,
      @NonNull LinearLayout purchaseLicenseItem,
      @NonNull TextView purchaseLicenseSubtitleTextView,
      @NonNull TextView purchaseLicenseTitleTextView) {
    this.rootView = rootView;
    this.activateManuallyChevronImageView = activateManuallyChevronImageView;
    this.activateManuallyItem = activateManuallyItem;
    this.activateManuallySubtitleTextView = activateManuallySubtitleTextView;
    this.activateManuallyTitleTextView = activateManuallyTitleTextView;
    this.activateOnlineItem = activateOnlineItem;
    this.activateOnlineItemChevronImageView = activateOnlineItemChevronImageView;
    this.activateOnlineSubtitleTextView = activateOnlineSubtitleTextView;
    this.activateOnlineTitleTextView = activateOnlineTitleTextView;
    this.activationSectionContainer = activationSectionContainer;
    this.activationSectionTitleTextView = activationSectionTitleTextView;
    this.licenseCodeEditText = licenseCodeEditText;
    this.licenseCodeInputLayout = licenseCodeInputLayout;
    this.licenseErrorView = licenseErrorView;
    this.licenseInfoView = licenseInfoView;
    this.purchaseLicenseChevronImageView = purchaseLicenseChevronImageView;
    this.purchaseLicenseItem = purchaseLicenseItem;
    this.purchaseLicenseSubtitleTextView = purchaseLicenseSubtitleTextView;
    this.purchaseLicenseTitleTextView = purchaseLicenseTitleTextView;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentProductActivationContentBinding inflate(
      @NonNull LayoutInflater inflater) {
    // Passing a null parent means the root's layout_* attributes are not resolved against any
    // parent, so the caller must supply layout parameters if it adds the root somewhere later.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentProductActivationContentBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is never asked to attach, because with attachment it would return the parent
    // instead of the layout root, and bind needs the root itself.
    View root = inflater.inflate(R.layout.fragment_product_activation_content, parent, false);
    // A null parent with attachToParent set to true fails here with a NullPointerException from
    // addView, before any view is bound.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentProductActivationContentBinding bind(@NonNull View rootView) {
    // Declared outside the labelled block so that, after a break, it still holds the ID whose
    // lookup just failed and can be named in the exception.
    int id;
    // Each failed lookup breaks out of this block and skips the constructor call, so the code
    // after it runs only when a view is missing.
    missingId: {
      id = R.id.activate_manually_chevron_image_view;
      // findChildViewById returns null when no view under rootView carries this ID, which is the
      // case the check below handles.
      ImageView activateManuallyChevronImageView = ViewBindings.findChildViewById(rootView, id);
      // Lookups run in this fixed order and the first miss ends the method. If both
      // license_error_view and purchase_license_item were absent, only license_error_view would be
      // reported.
      if (activateManuallyChevronImageView == null) {
        break missingId;
      }

      id = R.id.activate_manually_item;
      LinearLayout activateManuallyItem = ViewBindings.findChildViewById(rootView, id);
      if (activateManuallyItem == null) {
        break missingId;
      }

      id = R.id.activate_manually_subtitle_text_view;
      TextView activateManuallySubtitleTextView = ViewBindings.findChildViewById(rootView, id);
      if (activateManuallySubtitleTextView == null) {
        break missingId;
      }

      id = R.id.activate_manually_title_text_view;
      TextView activateManuallyTitleTextView = ViewBindings.findChildViewById(rootView, id);
      if (activateManuallyTitleTextView == null) {
        break missingId;
      }

      id = R.id.activate_online_item;
      LinearLayout activateOnlineItem = ViewBindings.findChildViewById(rootView, id);
      if (activateOnlineItem == null) {
        break missingId;
      }

      id = R.id.activate_online_item_chevron_image_view;
      ImageView activateOnlineItemChevronImageView = ViewBindings.findChildViewById(rootView, id);
      if (activateOnlineItemChevronImageView == null) {
        break missingId;
      }

      id = R.id.activate_online_subtitle_text_view;
      TextView activateOnlineSubtitleTextView = ViewBindings.findChildViewById(rootView, id);
      if (activateOnlineSubtitleTextView == null) {
        break missingId;
      }

      id = R.id.activate_online_title_text_view;
      TextView activateOnlineTitleTextView = ViewBindings.findChildViewById(rootView, id);
      if (activateOnlineTitleTextView == null) {
        break missingId;
      }

      id = R.id.activation_section_container;
      LinearLayout activationSectionContainer = ViewBindings.findChildViewById(rootView, id);
      if (activationSectionContainer == null) {
        break missingId;
      }

      id = R.id.activation_section_title_text_view;
      TextView activationSectionTitleTextView = ViewBindings.findChildViewById(rootView, id);
      if (activationSectionTitleTextView == null) {
        break missingId;
      }

      id = R.id.license_code_edit_text;
      TextInputEditText licenseCodeEditText = ViewBindings.findChildViewById(rootView, id);
      if (licenseCodeEditText == null) {
        break missingId;
      }

      id = R.id.license_code_input_layout;
      // The result is assigned to the declared type, so a view with this ID but of a different
      // class causes a ClassCastException here instead of the missing-view message.
      TextInputLayout licenseCodeInputLayout = ViewBindings.findChildViewById(rootView, id);
      if (licenseCodeInputLayout == null) {
        break missingId;
      }

      id = R.id.license_error_view;
      TextView licenseErrorView = ViewBindings.findChildViewById(rootView, id);
      if (licenseErrorView == null) {
        break missingId;
      }

      id = R.id.license_info_view;
      TextView licenseInfoView = ViewBindings.findChildViewById(rootView, id);
      if (licenseInfoView == null) {
        break missingId;
      }

      id = R.id.purchase_license_chevron_image_view;
      ImageView purchaseLicenseChevronImageView = ViewBindings.findChildViewById(rootView, id);
      if (purchaseLicenseChevronImageView == null) {
        break missingId;
      }

      id = R.id.purchase_license_item;
      LinearLayout purchaseLicenseItem = ViewBindings.findChildViewById(rootView, id);
      if (purchaseLicenseItem == null) {
        break missingId;
      }

      id = R.id.purchase_license_subtitle_text_view;
      TextView purchaseLicenseSubtitleTextView = ViewBindings.findChildViewById(rootView, id);
      if (purchaseLicenseSubtitleTextView == null) {
        break missingId;
      }

      id = R.id.purchase_license_title_text_view;
      TextView purchaseLicenseTitleTextView = ViewBindings.findChildViewById(rootView, id);
      if (purchaseLicenseTitleTextView == null) {
        break missingId;
      }

      // The cast requires the layout root to be a ScrollView; any other root type causes a
      // ClassCastException, even when every child was found.
      return new FragmentProductActivationContentBinding((ScrollView) rootView,
          activateManuallyChevronImageView, activateManuallyItem, activateManuallySubtitleTextView,
          activateManuallyTitleTextView, activateOnlineItem, activateOnlineItemChevronImageView,
          activateOnlineSubtitleTextView, activateOnlineTitleTextView, activationSectionContainer,
          activationSectionTitleTextView, licenseCodeEditText, licenseCodeInputLayout,
          licenseErrorView, licenseInfoView, purchaseLicenseChevronImageView, purchaseLicenseItem,
          purchaseLicenseSubtitleTextView, purchaseLicenseTitleTextView);
    }
    // Only reached after a break. The resource name, for example
    // "hu.drareto.smsclient:id/license_error_view", makes the missing view easy to find in the
    // layout.
    String missingId = rootView.getResources().getResourceName(id);
    // NullPointerException is used even though nothing was dereferenced, so callers that catch it
    // cannot tell a missing view from other null errors without reading the message.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
