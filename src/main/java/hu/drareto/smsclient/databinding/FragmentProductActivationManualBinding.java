/*
 * Binds the views of the fragment_product_activation_manual layout to typed, final fields: the
 * manual activation section, the code input, the product activation server row, and the serial
 * number and system ID rows. Both inflate overloads funnel into bind, which is also the entry
 * point for a root that was already inflated. bind resolves twenty IDs one after another and
 * aborts at the first absent one with a NullPointerException that carries that ID's resource name.
 * The private constructor only stores what bind found, so the fields never change after creation.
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
 * Instances exist only through bind, because the constructor is private, so no field can be null
 * once a caller holds the object.
 */
public final class FragmentProductActivationManualBinding implements ViewBinding {
  /**
   * Returned from getRoot typed as ScrollView, which saves callers a cast when they handle
   * scrolling.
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

  /**
   * The editable field is paired with activationCodeInputLayout below; both IDs must be present,
   * because bind treats the wrapper and the text field as separate required views.
   */
  @NonNull
  public final TextInputEditText activationCodeEditText;

  @NonNull
  public final TextInputLayout activationCodeInputLayout;

  @NonNull
  public final TextView manualActivationDescriptionTextView;

  @NonNull
  public final LinearLayout manualActivationSectionContainer;

  @NonNull
  public final TextView manualActivationSectionTitleTextView;

  @NonNull
  public final ImageView openProductActivationServerChevronImageView;

  @NonNull
  public final LinearLayout openProductActivationServerItem;

  @NonNull
  public final TextView openProductActivationServerSubtitleTextView;

  @NonNull
  public final TextView openProductActivationServerTitleTextView;

  /**
   * Row container kept apart from its label and value text views. Each of the three needs its own
   * ID in the layout, or binding fails.
   */
  @NonNull
  public final LinearLayout serialNumberItem;

  @NonNull
  public final TextView serialNumberLabelTextView;

  @NonNull
  public final TextView serialNumberTextView;

  @NonNull
  public final LinearLayout systemIdItem;

  @NonNull
  public final TextView systemIdLabelTextView;

  @NonNull
  public final TextView systemIdTextView;

  /**
   * Assigns the arguments unchanged; bind is the only caller, and it has already rejected any
   * lookup that returned null.
   */
  private FragmentProductActivationManualBinding(@NonNull ScrollView rootView,
      @NonNull ImageView activateManuallyChevronImageView,
      @NonNull LinearLayout activateManuallyItem,
      @NonNull TextView activateManuallySubtitleTextView,
      @NonNull TextView activateManuallyTitleTextView,
      @NonNull TextInputEditText activationCodeEditText,
      @NonNull TextInputLayout activationCodeInputLayout,
      @NonNull TextView manualActivationDescriptionTextView,
      @NonNull LinearLayout manualActivationSectionContainer,
      @NonNull TextView manualActivationSectionTitleTextView,
      @NonNull ImageView openProductActivationServerChevronImageView,
      @NonNull LinearLayout openProductActivationServerItem,
      @NonNull TextView openProductActivationServerSubtitleTextView,
      @NonNull TextView openProductActivationServerTitleTextView,
      @NonNull LinearLayout serialNumberItem, @NonNull TextView serialNumberLabelTextView,
      @NonNull TextView serialNumberTextView, @NonNull LinearLayout systemIdItem,
      @NonNull TextView systemIdLabelTextView, @NonNull TextView systemIdTextView) {
    this.rootView = rootView;
    this.activateManuallyChevronImageView = activateManuallyChevronImageView;
    this.activateManuallyItem = activateManuallyItem;
    this.activateManuallySubtitleTextView = activateManuallySubtitleTextView;
    this.activateManuallyTitleTextView = activateManuallyTitleTextView;
    this.activationCodeEditText = activationCodeEditText;
    this.activationCodeInputLayout = activationCodeInputLayout;
    this.manualActivationDescriptionTextView = manualActivationDescriptionTextView;
    this.manualActivationSectionContainer = manualActivationSectionContainer;
    this.manualActivationSectionTitleTextView = manualActivationSectionTitleTextView;
    this.openProductActivationServerChevronImageView = openProductActivationServerChevronImageView;
    this.openProductActivationServerItem = openProductActivationServerItem;
    this.openProductActivationServerSubtitleTextView = openProductActivationServerSubtitleTextView;
    this.openProductActivationServerTitleTextView = openProductActivationServerTitleTextView;
    this.serialNumberItem = serialNumberItem;
    this.serialNumberLabelTextView = serialNumberLabelTextView;
    this.serialNumberTextView = serialNumberTextView;
    this.systemIdItem = systemIdItem;
    this.systemIdLabelTextView = systemIdLabelTextView;
    this.systemIdTextView = systemIdTextView;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    // Returns the same root that bind received, so it is the inflated layout root and never the
    // parent passed to inflate.
    return rootView;
  }

  @NonNull
  public static FragmentProductActivationManualBinding inflate(
      @NonNull LayoutInflater inflater) {
    // Inflates without a parent and without attaching, leaving layout parameters to whoever adds
    // the root to a container later.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentProductActivationManualBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is always false here, because the inflater would otherwise return the parent and bind
    // would receive the wrong view.
    View root = inflater.inflate(R.layout.fragment_product_activation_manual, parent, false);
    // When attachToParent is true, parent must not be null, or addView throws before binding
    // starts.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentProductActivationManualBinding bind(@NonNull View rootView) {
    // Holds the ID being looked up at each step, so after a break it still names the view that was
    // not found.
    int id;
    // Every null lookup breaks out to the exception below; falling off the end of this block is
    // impossible, because it ends in a return.
    missingId: {
      id = R.id.activate_manually_chevron_image_view;
      // A null result means no view under rootView has this ID; later lookups do not run once one
      // fails.
      ImageView activateManuallyChevronImageView = ViewBindings.findChildViewById(rootView, id);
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

      // Because lookups follow this order, a layout missing both activation_code_edit_text and
      // system_id_text_view is reported as missing activation_code_edit_text, and fixing that one
      // reveals the next.
      id = R.id.activation_code_edit_text;
      TextInputEditText activationCodeEditText = ViewBindings.findChildViewById(rootView, id);
      if (activationCodeEditText == null) {
        break missingId;
      }

      id = R.id.activation_code_input_layout;
      TextInputLayout activationCodeInputLayout = ViewBindings.findChildViewById(rootView, id);
      if (activationCodeInputLayout == null) {
        break missingId;
      }

      id = R.id.manual_activation_description_text_view;
      TextView manualActivationDescriptionTextView = ViewBindings.findChildViewById(rootView, id);
      if (manualActivationDescriptionTextView == null) {
        break missingId;
      }

      id = R.id.manual_activation_section_container;
      // Assigning to LinearLayout casts the found view. A view with this ID of another class
      // raises ClassCastException, not the missing-view exception.
      LinearLayout manualActivationSectionContainer = ViewBindings.findChildViewById(rootView, id);
      if (manualActivationSectionContainer == null) {
        break missingId;
      }

      id = R.id.manual_activation_section_title_text_view;
      TextView manualActivationSectionTitleTextView = ViewBindings.findChildViewById(rootView, id);
      if (manualActivationSectionTitleTextView == null) {
        break missingId;
      }

      id = R.id.open_product_activation_server_chevron_image_view;
      ImageView openProductActivationServerChevronImageView = ViewBindings.findChildViewById(rootView, id);
      if (openProductActivationServerChevronImageView == null) {
        break missingId;
      }

      id = R.id.open_product_activation_server_item;
      LinearLayout openProductActivationServerItem = ViewBindings.findChildViewById(rootView, id);
      if (openProductActivationServerItem == null) {
        break missingId;
      }

      id = R.id.open_product_activation_server_subtitle_text_view;
      TextView openProductActivationServerSubtitleTextView = ViewBindings.findChildViewById(rootView, id);
      if (openProductActivationServerSubtitleTextView == null) {
        break missingId;
      }

      id = R.id.open_product_activation_server_title_text_view;
      TextView openProductActivationServerTitleTextView = ViewBindings.findChildViewById(rootView, id);
      if (openProductActivationServerTitleTextView == null) {
        break missingId;
      }

      id = R.id.serial_number_item;
      LinearLayout serialNumberItem = ViewBindings.findChildViewById(rootView, id);
      if (serialNumberItem == null) {
        break missingId;
      }

      id = R.id.serial_number_label_text_view;
      TextView serialNumberLabelTextView = ViewBindings.findChildViewById(rootView, id);
      if (serialNumberLabelTextView == null) {
        break missingId;
      }

      id = R.id.serial_number_text_view;
      TextView serialNumberTextView = ViewBindings.findChildViewById(rootView, id);
      if (serialNumberTextView == null) {
        break missingId;
      }

      id = R.id.system_id_item;
      LinearLayout systemIdItem = ViewBindings.findChildViewById(rootView, id);
      if (systemIdItem == null) {
        break missingId;
      }

      id = R.id.system_id_label_text_view;
      TextView systemIdLabelTextView = ViewBindings.findChildViewById(rootView, id);
      if (systemIdLabelTextView == null) {
        break missingId;
      }

      id = R.id.system_id_text_view;
      TextView systemIdTextView = ViewBindings.findChildViewById(rootView, id);
      if (systemIdTextView == null) {
        break missingId;
      }

      // The root must be a ScrollView for this cast to succeed; a different root class fails here
      // even after all twenty children were found.
      return new FragmentProductActivationManualBinding((ScrollView) rootView,
          activateManuallyChevronImageView, activateManuallyItem, activateManuallySubtitleTextView,
          activateManuallyTitleTextView, activationCodeEditText, activationCodeInputLayout,
          manualActivationDescriptionTextView, manualActivationSectionContainer,
          manualActivationSectionTitleTextView, openProductActivationServerChevronImageView,
          openProductActivationServerItem, openProductActivationServerSubtitleTextView,
          openProductActivationServerTitleTextView, serialNumberItem, serialNumberLabelTextView,
          serialNumberTextView, systemIdItem, systemIdLabelTextView, systemIdTextView);
    }
    // Only reached through a break. The resource name gives the package-qualified ID, for example
    // "hu.drareto.smsclient:id/system_id_text_view".
    String missingId = rootView.getResources().getResourceName(id);
    // NullPointerException is thrown on purpose as the signal for a missing view; the message
    // starts with a fixed prefix followed by the resource name.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
