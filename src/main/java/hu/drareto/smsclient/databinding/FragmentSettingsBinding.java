/*
 * Holds typed references to the views of the settings screen, whose root is a ScrollView, and
 * builds them in one pass. Both inflate overloads end in bind, which looks up every required child
 * by ID, stops at the first absent one and throws, and otherwise passes all found views to the
 * private constructor. An instance keeps no state beyond these final references. Callers add
 * getRoot to their hierarchy and then read the public fields. The views form five rows, each made
 * of an item layout, icon, title, subtitle and chevron, plus a config title and the settings
 * layout.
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

import hu.drareto.smsclient.R;

/**
 * The only constructor is private, so bind is the single way to get an instance, and every
 * instance comes from a completed lookup of all its views.
 */
public final class FragmentSettingsBinding implements ViewBinding {
  /**
   * Root of the inflated layout, kept private and handed out only through getRoot; bind casts the
   * incoming root to ScrollView, so a layout whose root is another type fails there with
   * ClassCastException.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * This and each other public view field is final and assigned once in the constructor, and bind
   * calls the constructor only after every lookup came back non-null, so callers can use the
   * fields without null checks.
   */
  @NonNull
  public final ImageView aboutChevronImageView;

  @NonNull
  public final ImageView aboutIconImageView;

  @NonNull
  public final LinearLayout aboutItem;

  @NonNull
  public final TextView aboutSubtitleTextView;

  @NonNull
  public final TextView aboutTitleTextView;

  @NonNull
  public final TextView configTitleTextView;

  @NonNull
  public final ImageView httpServiceConfigChevronImageView;

  @NonNull
  public final ImageView httpServiceConfigIconImageView;

  @NonNull
  public final LinearLayout httpServiceConfigItem;

  @NonNull
  public final TextView httpServiceConfigSubtitleTextView;

  @NonNull
  public final TextView httpServiceConfigTitleTextView;

  @NonNull
  public final ImageView logChevronImageView;

  @NonNull
  public final ImageView logIconImageView;

  @NonNull
  public final LinearLayout logItem;

  @NonNull
  public final TextView logSubtitleTextView;

  @NonNull
  public final TextView logTitleTextView;

  @NonNull
  public final ImageView mcpServerConfigChevronImageView;

  @NonNull
  public final ImageView mcpServerConfigIconImageView;

  @NonNull
  public final LinearLayout mcpServerConfigItem;

  @NonNull
  public final TextView mcpServerConfigSubtitleTextView;

  @NonNull
  public final TextView mcpServerConfigTitleTextView;

  @NonNull
  public final ImageView productActivationChevronImageView;

  @NonNull
  public final ImageView productActivationIconImageView;

  @NonNull
  public final LinearLayout productActivationItem;

  @NonNull
  public final TextView productActivationSubtitleTextView;

  @NonNull
  public final TextView productActivationTitleTextView;

  /**
   * A LinearLayout found among the ScrollView's descendants rather than the root itself, so it
   * gets its own ID lookup in bind and can be reported missing like any other view.
   */
  @NonNull
  public final LinearLayout settingsLayout;

  /**
   * Only stores its arguments and does no checking of its own; it relies on bind having resolved
   * each view and passing them in field order.
   */
  private FragmentSettingsBinding(@NonNull ScrollView rootView,
      @NonNull ImageView aboutChevronImageView, @NonNull ImageView aboutIconImageView,
      @NonNull LinearLayout aboutItem, @NonNull TextView aboutSubtitleTextView,
      @NonNull TextView aboutTitleTextView, @NonNull TextView configTitleTextView,
      @NonNull ImageView httpServiceConfigChevronImageView,
      @NonNull ImageView httpServiceConfigIconImageView, @NonNull LinearLayout httpServiceConfigItem,
      @NonNull TextView httpServiceConfigSubtitleTextView,
      @NonNull TextView httpServiceConfigTitleTextView, @NonNull ImageView logChevronImageView,
      @NonNull ImageView logIconImageView, @NonNull LinearLayout logItem,
      @NonNull TextView logSubtitleTextView, @NonNull TextView logTitleTextView,
      @NonNull ImageView mcpServerConfigChevronImageView,
      @NonNull ImageView mcpServerConfigIconImageView, @NonNull LinearLayout mcpServerConfigItem,
      @NonNull TextView mcpServerConfigSubtitleTextView,
      @NonNull TextView mcpServerConfigTitleTextView,
      @NonNull ImageView productActivationChevronImageView,
      @NonNull ImageView productActivationIconImageView,
      @NonNull LinearLayout productActivationItem,
      @NonNull TextView productActivationSubtitleTextView,
      @NonNull TextView productActivationTitleTextView, @NonNull LinearLayout settingsLayout) {
    this.rootView = rootView;
    this.aboutChevronImageView = aboutChevronImageView;
    this.aboutIconImageView = aboutIconImageView;
    this.aboutItem = aboutItem;
    this.aboutSubtitleTextView = aboutSubtitleTextView;
    this.aboutTitleTextView = aboutTitleTextView;
    this.configTitleTextView = configTitleTextView;
    this.httpServiceConfigChevronImageView = httpServiceConfigChevronImageView;
    this.httpServiceConfigIconImageView = httpServiceConfigIconImageView;
    this.httpServiceConfigItem = httpServiceConfigItem;
    this.httpServiceConfigSubtitleTextView = httpServiceConfigSubtitleTextView;
    this.httpServiceConfigTitleTextView = httpServiceConfigTitleTextView;
    this.logChevronImageView = logChevronImageView;
    this.logIconImageView = logIconImageView;
    this.logItem = logItem;
    this.logSubtitleTextView = logSubtitleTextView;
    this.logTitleTextView = logTitleTextView;
    this.mcpServerConfigChevronImageView = mcpServerConfigChevronImageView;
    this.mcpServerConfigIconImageView = mcpServerConfigIconImageView;
    this.mcpServerConfigItem = mcpServerConfigItem;
    this.mcpServerConfigSubtitleTextView = mcpServerConfigSubtitleTextView;
    this.mcpServerConfigTitleTextView = mcpServerConfigTitleTextView;
    this.productActivationChevronImageView = productActivationChevronImageView;
    this.productActivationIconImageView = productActivationIconImageView;
    this.productActivationItem = productActivationItem;
    this.productActivationSubtitleTextView = productActivationSubtitleTextView;
    this.productActivationTitleTextView = productActivationTitleTextView;
    this.settingsLayout = settingsLayout;
  }

  /**
   * Returns the same ScrollView passed to the constructor, with the return type narrowed from the
   * ViewBinding one so callers need no cast.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Same as inflate(inflater, null, false): the root is neither given layout parameters from a
   * parent nor attached, so the caller must add getRoot to a hierarchy itself.
   */
  @NonNull
  public static FragmentSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates the settings layout, optionally appends it to parent, then binds it; a missing child
   * makes the call throw from bind after inflation has happened, and after the attach if
   * attachToParent was true.
   */
  @NonNull
  public static FragmentSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent lets the inflater build layout parameters from it, while false stops the
    // inflater from attaching, so attaching is left to the check below.
    View root = inflater.inflate(R.layout.fragment_settings, parent, false);
    // parent is nullable, but with attachToParent true a null parent throws NullPointerException
    // here, so true requires a non-null parent; addView places the root after parent's existing
    // children.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Works on a root that is already inflated and returns a binding over it; it inflates nothing
   * itself.
   */
  @NonNull
  public static FragmentSettingsBinding bind(@NonNull View rootView) {
    // Looks up each required child view; the first missing one is reported by its ID.
    int id;
    // The labeled block lets each failed lookup leave with break, which skips the return and falls
    // through to the throw below with id still set to the ID that failed.
    missingId: {
      // id is set before each lookup so that after a break it names the absent view; because
      // lookups run in this fixed order, a layout missing both log_item and settings_layout
      // reports only log_item, the 14th lookup, and settings_layout is never searched.
      id = R.id.about_chevron_image_view;
      // findChildViewById searches the root's descendants; a view of another type under this ID
      // throws ClassCastException at this assignment instead of reaching the null check.
      ImageView aboutChevronImageView = ViewBindings.findChildViewById(rootView, id);
      if (aboutChevronImageView == null) {
        break missingId;
      }

      id = R.id.about_icon_image_view;
      ImageView aboutIconImageView = ViewBindings.findChildViewById(rootView, id);
      if (aboutIconImageView == null) {
        break missingId;
      }

      id = R.id.about_item;
      LinearLayout aboutItem = ViewBindings.findChildViewById(rootView, id);
      if (aboutItem == null) {
        break missingId;
      }

      id = R.id.about_subtitle_text_view;
      TextView aboutSubtitleTextView = ViewBindings.findChildViewById(rootView, id);
      if (aboutSubtitleTextView == null) {
        break missingId;
      }

      id = R.id.about_title_text_view;
      TextView aboutTitleTextView = ViewBindings.findChildViewById(rootView, id);
      if (aboutTitleTextView == null) {
        break missingId;
      }

      id = R.id.config_title_text_view;
      TextView configTitleTextView = ViewBindings.findChildViewById(rootView, id);
      if (configTitleTextView == null) {
        break missingId;
      }

      id = R.id.http_service_config_chevron_image_view;
      ImageView httpServiceConfigChevronImageView = ViewBindings.findChildViewById(rootView, id);
      if (httpServiceConfigChevronImageView == null) {
        break missingId;
      }

      id = R.id.http_service_config_icon_image_view;
      ImageView httpServiceConfigIconImageView = ViewBindings.findChildViewById(rootView, id);
      if (httpServiceConfigIconImageView == null) {
        break missingId;
      }

      id = R.id.http_service_config_item;
      LinearLayout httpServiceConfigItem = ViewBindings.findChildViewById(rootView, id);
      if (httpServiceConfigItem == null) {
        break missingId;
      }

      id = R.id.http_service_config_subtitle_text_view;
      TextView httpServiceConfigSubtitleTextView = ViewBindings.findChildViewById(rootView, id);
      if (httpServiceConfigSubtitleTextView == null) {
        break missingId;
      }

      id = R.id.http_service_config_title_text_view;
      TextView httpServiceConfigTitleTextView = ViewBindings.findChildViewById(rootView, id);
      if (httpServiceConfigTitleTextView == null) {
        break missingId;
      }

      id = R.id.log_chevron_image_view;
      ImageView logChevronImageView = ViewBindings.findChildViewById(rootView, id);
      if (logChevronImageView == null) {
        break missingId;
      }

      id = R.id.log_icon_image_view;
      ImageView logIconImageView = ViewBindings.findChildViewById(rootView, id);
      if (logIconImageView == null) {
        break missingId;
      }

      id = R.id.log_item;
      LinearLayout logItem = ViewBindings.findChildViewById(rootView, id);
      if (logItem == null) {
        break missingId;
      }

      id = R.id.log_subtitle_text_view;
      TextView logSubtitleTextView = ViewBindings.findChildViewById(rootView, id);
      if (logSubtitleTextView == null) {
        break missingId;
      }

      id = R.id.log_title_text_view;
      TextView logTitleTextView = ViewBindings.findChildViewById(rootView, id);
      if (logTitleTextView == null) {
        break missingId;
      }

      id = R.id.mcp_server_config_chevron_image_view;
      ImageView mcpServerConfigChevronImageView = ViewBindings.findChildViewById(rootView, id);
      if (mcpServerConfigChevronImageView == null) {
        break missingId;
      }

      id = R.id.mcp_server_config_icon_image_view;
      ImageView mcpServerConfigIconImageView = ViewBindings.findChildViewById(rootView, id);
      if (mcpServerConfigIconImageView == null) {
        break missingId;
      }

      id = R.id.mcp_server_config_item;
      LinearLayout mcpServerConfigItem = ViewBindings.findChildViewById(rootView, id);
      if (mcpServerConfigItem == null) {
        break missingId;
      }

      id = R.id.mcp_server_config_subtitle_text_view;
      TextView mcpServerConfigSubtitleTextView = ViewBindings.findChildViewById(rootView, id);
      if (mcpServerConfigSubtitleTextView == null) {
        break missingId;
      }

      id = R.id.mcp_server_config_title_text_view;
      TextView mcpServerConfigTitleTextView = ViewBindings.findChildViewById(rootView, id);
      if (mcpServerConfigTitleTextView == null) {
        break missingId;
      }

      id = R.id.product_activation_chevron_image_view;
      ImageView productActivationChevronImageView = ViewBindings.findChildViewById(rootView, id);
      if (productActivationChevronImageView == null) {
        break missingId;
      }

      id = R.id.product_activation_icon_image_view;
      ImageView productActivationIconImageView = ViewBindings.findChildViewById(rootView, id);
      if (productActivationIconImageView == null) {
        break missingId;
      }

      id = R.id.product_activation_item;
      LinearLayout productActivationItem = ViewBindings.findChildViewById(rootView, id);
      if (productActivationItem == null) {
        break missingId;
      }

      id = R.id.product_activation_subtitle_text_view;
      TextView productActivationSubtitleTextView = ViewBindings.findChildViewById(rootView, id);
      if (productActivationSubtitleTextView == null) {
        break missingId;
      }

      id = R.id.product_activation_title_text_view;
      TextView productActivationTitleTextView = ViewBindings.findChildViewById(rootView, id);
      if (productActivationTitleTextView == null) {
        break missingId;
      }

      id = R.id.settings_layout;
      LinearLayout settingsLayout = ViewBindings.findChildViewById(rootView, id);
      if (settingsLayout == null) {
        break missingId;
      }

      // Reached only when all lookups succeeded; the cast of rootView to ScrollView is the one
      // check made on the root itself, and the arguments follow the constructor's parameter order.
      return new FragmentSettingsBinding((ScrollView) rootView, aboutChevronImageView,
          aboutIconImageView, aboutItem, aboutSubtitleTextView, aboutTitleTextView,
          configTitleTextView, httpServiceConfigChevronImageView, httpServiceConfigIconImageView,
          httpServiceConfigItem, httpServiceConfigSubtitleTextView, httpServiceConfigTitleTextView,
          logChevronImageView, logIconImageView, logItem, logSubtitleTextView, logTitleTextView,
          mcpServerConfigChevronImageView, mcpServerConfigIconImageView, mcpServerConfigItem,
          mcpServerConfigSubtitleTextView, mcpServerConfigTitleTextView,
          productActivationChevronImageView, productActivationIconImageView, productActivationItem,
          productActivationSubtitleTextView, productActivationTitleTextView, settingsLayout);
    }
    // getResourceName turns the numeric id into its package:type/entry name, so the message shows
    // a readable name ending in id/ and the entry instead of a raw number.
    String missingId = rootView.getResources().getResourceName(id);
    // A missing view surfaces as a NullPointerException with this message rather than as a null
    // binding, so a caller never receives a partly filled instance.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
