/*
 * Binds the views of the fragment_mcp_service_config layout to typed final fields, so callers
 * reach each widget without doing their own id lookups. A caller either inflates the layout
 * through one of the two inflate overloads, which both end in bind, or passes an already inflated
 * tree straight to bind. bind looks up forty-three child views by id, one after another. It either
 * builds the binding with all of them or throws, naming the first id it could not find. Once
 * built, the object holds no other state, and getRoot hands back the LinearLayout at the top of
 * the tree.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.materialswitch.MaterialSwitch;

import hu.drareto.smsclient.R;

/**
 * Instances exist only after every required view was found, so no field needs a null check at use
 * sites; the class keeps references only and neither configures nor listens to any view.
 */
public final class FragmentMcpServiceConfigBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot; it is the same object that was passed to bind,
   * cast to LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Each public field holds the descendant whose id is the snake_case form of its name, here
   * R.id.basic_authentication_enabled_item, and is non-null because bind returns only after every
   * lookup succeeded.
   */
  @NonNull
  public final LinearLayout basicAuthenticationEnabledItem;

  /**
   * Typed as MaterialSwitch, so callers can read or set its checked state and attach a change
   * listener without casting; corsEnabledSwitch is bound the same way.
   */
  @NonNull
  public final MaterialSwitch basicAuthenticationEnabledSwitch;

  /**
   * Settings rows are bound as an item container plus separate title and value TextViews, so the
   * value text can be set independently of the label.
   */
  @NonNull
  public final TextView basicAuthenticationEnabledTitleTextView;

  @NonNull
  public final TextView basicAuthenticationEnabledValueTextView;

  @NonNull
  public final LinearLayout basicAuthenticationPasswordItem;

  @NonNull
  public final TextView basicAuthenticationPasswordTitleTextView;

  @NonNull
  public final TextView basicAuthenticationPasswordValueTextView;

  @NonNull
  public final TextView basicAuthenticationSectionTitle;

  @NonNull
  public final LinearLayout basicAuthenticationUsernameItem;

  @NonNull
  public final TextView basicAuthenticationUsernameTitleTextView;

  @NonNull
  public final TextView basicAuthenticationUsernameValueTextView;

  /**
   * CORS rows follow the same item, title and value pattern as the basic authentication rows
   * above.
   */
  @NonNull
  public final LinearLayout corsAllowedOriginsItem;

  @NonNull
  public final TextView corsAllowedOriginsTitleTextView;

  @NonNull
  public final TextView corsAllowedOriginsValueTextView;

  @NonNull
  public final LinearLayout corsEnabledItem;

  @NonNull
  public final MaterialSwitch corsEnabledSwitch;

  @NonNull
  public final TextView corsEnabledTitleTextView;

  @NonNull
  public final TextView corsEnabledValueTextView;

  @NonNull
  public final TextView corsSectionTitle;

  /**
   * Each tool entry (get SMS subscriptions, list inbox, send SMS) is bound as a chevron ImageView,
   * a menu item container, a subtitle and a title.
   */
  @NonNull
  public final ImageView getSmsSubscriptionsToolChevron;

  @NonNull
  public final LinearLayout getSmsSubscriptionsToolMenuItem;

  @NonNull
  public final TextView getSmsSubscriptionsToolSubtitle;

  @NonNull
  public final TextView getSmsSubscriptionsToolTitle;

  @NonNull
  public final LinearLayout instructionsItem;

  @NonNull
  public final TextView instructionsTitleTextView;

  @NonNull
  public final TextView instructionsValueTextView;

  @NonNull
  public final ImageView listInboxToolChevron;

  @NonNull
  public final LinearLayout listInboxToolMenuItem;

  @NonNull
  public final TextView listInboxToolSubtitle;

  @NonNull
  public final TextView listInboxToolTitle;

  /**
   * For manage subscriptions only a chevron, title and value are bound; no container LinearLayout
   * is looked up for this entry, unlike the tool entries.
   */
  @NonNull
  public final ImageView manageSubscriptionsChevron;

  @NonNull
  public final TextView manageSubscriptionsTitleTextView;

  @NonNull
  public final TextView manageSubscriptionsValueTextView;

  @NonNull
  public final TextView mcpServerSectionTitle;

  /**
   * Port row; its value view is a plain TextView, so any number shown there has to be set as text
   * by the caller.
   */
  @NonNull
  public final LinearLayout portItem;

  @NonNull
  public final TextView portTitleTextView;

  @NonNull
  public final TextView portValueTextView;

  @NonNull
  public final ImageView sendSmsToolChevron;

  @NonNull
  public final LinearLayout sendSmsToolMenuItem;

  @NonNull
  public final TextView sendSmsToolSubtitle;

  @NonNull
  public final TextView sendSmsToolTitle;

  /**
   * Only the container of this row is bound; no child views of it are looked up by id in this
   * class.
   */
  @NonNull
  public final LinearLayout simAccessItem;

  /**
   * Bound from R.id.top_app_bar; the product activation binding uses the same id name, but each
   * binding searches only the tree it is given, so the two never clash.
   */
  @NonNull
  public final MaterialToolbar topAppBar;

  /**
   * Private, so bind, called directly or through inflate, is the only way to get an instance,
   * which keeps the non-null guarantee on every field. Arguments come in the same order as the
   * lookups in bind, and since many share the TextView type, swapping two of them would still
   * compile but bind the wrong widgets.
   */
  private FragmentMcpServiceConfigBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout basicAuthenticationEnabledItem,
      @NonNull MaterialSwitch basicAuthenticationEnabledSwitch,
      @NonNull TextView basicAuthenticationEnabledTitleTextView,
      @NonNull TextView basicAuthenticationEnabledValueTextView,
      @NonNull LinearLayout basicAuthenticationPasswordItem,
      @NonNull TextView basicAuthenticationPasswordTitleTextView,
      @NonNull TextView basicAuthenticationPasswordValueTextView,
      @NonNull TextView basicAuthenticationSectionTitle,
      @NonNull LinearLayout basicAuthenticationUsernameItem,
      @NonNull TextView basicAuthenticationUsernameTitleTextView,
      @NonNull TextView basicAuthenticationUsernameValueTextView,
      @NonNull LinearLayout corsAllowedOriginsItem,
      @NonNull TextView corsAllowedOriginsTitleTextView,
      @NonNull TextView corsAllowedOriginsValueTextView, @NonNull LinearLayout corsEnabledItem,
      @NonNull MaterialSwitch corsEnabledSwitch, @NonNull TextView corsEnabledTitleTextView,
      @NonNull TextView corsEnabledValueTextView, @NonNull TextView corsSectionTitle,
      @NonNull ImageView getSmsSubscriptionsToolChevron,
      @NonNull LinearLayout getSmsSubscriptionsToolMenuItem,
      @NonNull TextView getSmsSubscriptionsToolSubtitle,
      @NonNull TextView getSmsSubscriptionsToolTitle,
      @NonNull LinearLayout instructionsItem, @NonNull TextView instructionsTitleTextView,
      @NonNull TextView instructionsValueTextView, @NonNull ImageView listInboxToolChevron,
      @NonNull LinearLayout listInboxToolMenuItem, @NonNull TextView listInboxToolSubtitle,
      @NonNull TextView listInboxToolTitle, @NonNull ImageView manageSubscriptionsChevron,
      @NonNull TextView manageSubscriptionsTitleTextView,
      @NonNull TextView manageSubscriptionsValueTextView,
      @NonNull TextView mcpServerSectionTitle, @NonNull LinearLayout portItem,
      @NonNull TextView portTitleTextView, @NonNull TextView portValueTextView,
      @NonNull ImageView sendSmsToolChevron, @NonNull LinearLayout sendSmsToolMenuItem,
      @NonNull TextView sendSmsToolSubtitle, @NonNull TextView sendSmsToolTitle,
      @NonNull LinearLayout simAccessItem, @NonNull MaterialToolbar topAppBar) {
    this.rootView = rootView;
    this.basicAuthenticationEnabledItem = basicAuthenticationEnabledItem;
    this.basicAuthenticationEnabledSwitch = basicAuthenticationEnabledSwitch;
    this.basicAuthenticationEnabledTitleTextView = basicAuthenticationEnabledTitleTextView;
    this.basicAuthenticationEnabledValueTextView = basicAuthenticationEnabledValueTextView;
    this.basicAuthenticationPasswordItem = basicAuthenticationPasswordItem;
    this.basicAuthenticationPasswordTitleTextView = basicAuthenticationPasswordTitleTextView;
    this.basicAuthenticationPasswordValueTextView = basicAuthenticationPasswordValueTextView;
    this.basicAuthenticationSectionTitle = basicAuthenticationSectionTitle;
    this.basicAuthenticationUsernameItem = basicAuthenticationUsernameItem;
    this.basicAuthenticationUsernameTitleTextView = basicAuthenticationUsernameTitleTextView;
    this.basicAuthenticationUsernameValueTextView = basicAuthenticationUsernameValueTextView;
    this.corsAllowedOriginsItem = corsAllowedOriginsItem;
    this.corsAllowedOriginsTitleTextView = corsAllowedOriginsTitleTextView;
    this.corsAllowedOriginsValueTextView = corsAllowedOriginsValueTextView;
    this.corsEnabledItem = corsEnabledItem;
    this.corsEnabledSwitch = corsEnabledSwitch;
    this.corsEnabledTitleTextView = corsEnabledTitleTextView;
    this.corsEnabledValueTextView = corsEnabledValueTextView;
    this.corsSectionTitle = corsSectionTitle;
    this.getSmsSubscriptionsToolChevron = getSmsSubscriptionsToolChevron;
    this.getSmsSubscriptionsToolMenuItem = getSmsSubscriptionsToolMenuItem;
    this.getSmsSubscriptionsToolSubtitle = getSmsSubscriptionsToolSubtitle;
    this.getSmsSubscriptionsToolTitle = getSmsSubscriptionsToolTitle;
    this.instructionsItem = instructionsItem;
    this.instructionsTitleTextView = instructionsTitleTextView;
    this.instructionsValueTextView = instructionsValueTextView;
    this.listInboxToolChevron = listInboxToolChevron;
    this.listInboxToolMenuItem = listInboxToolMenuItem;
    this.listInboxToolSubtitle = listInboxToolSubtitle;
    this.listInboxToolTitle = listInboxToolTitle;
    this.manageSubscriptionsChevron = manageSubscriptionsChevron;
    this.manageSubscriptionsTitleTextView = manageSubscriptionsTitleTextView;
    this.manageSubscriptionsValueTextView = manageSubscriptionsValueTextView;
    this.mcpServerSectionTitle = mcpServerSectionTitle;
    this.portItem = portItem;
    this.portTitleTextView = portTitleTextView;
    this.portValueTextView = portValueTextView;
    this.sendSmsToolChevron = sendSmsToolChevron;
    this.sendSmsToolMenuItem = sendSmsToolMenuItem;
    this.sendSmsToolSubtitle = sendSmsToolSubtitle;
    this.sendSmsToolTitle = sendSmsToolTitle;
    this.simAccessItem = simAccessItem;
    this.topAppBar = topAppBar;
  }

  /**
   * Covariant override of the ViewBinding method, so callers get a LinearLayout without casting.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root gets no layout params from a container and is attached
   * nowhere; the caller must add it to a hierarchy itself.
   */
  @NonNull
  public static FragmentMcpServiceConfigBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentMcpServiceConfigBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false lets LayoutInflater build layout params for the root
    // from the parent's type, while attachment is left to the explicit addView below.
    View root = inflater.inflate(R.layout.fragment_mcp_service_config, parent, false);
    // When attachToParent is true, parent must be non-null despite its Nullable mark, because
    // addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after the optional addView, so a missing id still throws even though the root has
    // already been added to parent.
    return bind(root);
  }

  /**
   * Searches rootView's descendants for each required id in a fixed order. Reaching the end of the
   * labeled block returns a full binding, while any null lookup breaks out with id still holding
   * the id that failed. Example: if only R.id.cors_section_title were absent, the first eighteen
   * lookups succeed, the nineteenth breaks out, and the exception names that id. Later lookups are
   * never tried, so only the first missing id is ever reported.
   */
  @NonNull
  public static FragmentMcpServiceConfigBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    // The labeled block works as a structured jump: every failed lookup skips past the return to
    // the error path, and the return at its end is the only normal exit.
    missingId: {
      id = R.id.basic_authentication_enabled_item;
      // findChildViewById looks among rootView's descendants by id and yields null when nothing
      // matches, which is what the check below relies on.
      LinearLayout basicAuthenticationEnabledItem = ViewBindings.findChildViewById(rootView, id);
      if (basicAuthenticationEnabledItem == null) {
        break missingId;
      }

      id = R.id.basic_authentication_enabled_switch;
      // The generic return of findChildViewById is cast at this assignment, so a view of some
      // other class under this id would throw ClassCastException here rather than reach the null
      // check.
      MaterialSwitch basicAuthenticationEnabledSwitch = ViewBindings.findChildViewById(rootView, id);
      if (basicAuthenticationEnabledSwitch == null) {
        break missingId;
      }

      id = R.id.basic_authentication_enabled_title_text_view;
      TextView basicAuthenticationEnabledTitleTextView = ViewBindings.findChildViewById(rootView, id);
      if (basicAuthenticationEnabledTitleTextView == null) {
        break missingId;
      }

      id = R.id.basic_authentication_enabled_value_text_view;
      TextView basicAuthenticationEnabledValueTextView = ViewBindings.findChildViewById(rootView, id);
      if (basicAuthenticationEnabledValueTextView == null) {
        break missingId;
      }

      id = R.id.basic_authentication_password_item;
      LinearLayout basicAuthenticationPasswordItem = ViewBindings.findChildViewById(rootView, id);
      if (basicAuthenticationPasswordItem == null) {
        break missingId;
      }

      id = R.id.basic_authentication_password_title_text_view;
      TextView basicAuthenticationPasswordTitleTextView = ViewBindings.findChildViewById(rootView, id);
      if (basicAuthenticationPasswordTitleTextView == null) {
        break missingId;
      }

      id = R.id.basic_authentication_password_value_text_view;
      TextView basicAuthenticationPasswordValueTextView = ViewBindings.findChildViewById(rootView, id);
      if (basicAuthenticationPasswordValueTextView == null) {
        break missingId;
      }

      id = R.id.basic_authentication_section_title;
      TextView basicAuthenticationSectionTitle = ViewBindings.findChildViewById(rootView, id);
      if (basicAuthenticationSectionTitle == null) {
        break missingId;
      }

      id = R.id.basic_authentication_username_item;
      LinearLayout basicAuthenticationUsernameItem = ViewBindings.findChildViewById(rootView, id);
      if (basicAuthenticationUsernameItem == null) {
        break missingId;
      }

      id = R.id.basic_authentication_username_title_text_view;
      TextView basicAuthenticationUsernameTitleTextView = ViewBindings.findChildViewById(rootView, id);
      if (basicAuthenticationUsernameTitleTextView == null) {
        break missingId;
      }

      id = R.id.basic_authentication_username_value_text_view;
      TextView basicAuthenticationUsernameValueTextView = ViewBindings.findChildViewById(rootView, id);
      if (basicAuthenticationUsernameValueTextView == null) {
        break missingId;
      }

      id = R.id.cors_allowed_origins_item;
      LinearLayout corsAllowedOriginsItem = ViewBindings.findChildViewById(rootView, id);
      if (corsAllowedOriginsItem == null) {
        break missingId;
      }

      id = R.id.cors_allowed_origins_title_text_view;
      TextView corsAllowedOriginsTitleTextView = ViewBindings.findChildViewById(rootView, id);
      if (corsAllowedOriginsTitleTextView == null) {
        break missingId;
      }

      id = R.id.cors_allowed_origins_value_text_view;
      TextView corsAllowedOriginsValueTextView = ViewBindings.findChildViewById(rootView, id);
      if (corsAllowedOriginsValueTextView == null) {
        break missingId;
      }

      id = R.id.cors_enabled_item;
      LinearLayout corsEnabledItem = ViewBindings.findChildViewById(rootView, id);
      if (corsEnabledItem == null) {
        break missingId;
      }

      id = R.id.cors_enabled_switch;
      MaterialSwitch corsEnabledSwitch = ViewBindings.findChildViewById(rootView, id);
      if (corsEnabledSwitch == null) {
        break missingId;
      }

      id = R.id.cors_enabled_title_text_view;
      TextView corsEnabledTitleTextView = ViewBindings.findChildViewById(rootView, id);
      if (corsEnabledTitleTextView == null) {
        break missingId;
      }

      id = R.id.cors_enabled_value_text_view;
      TextView corsEnabledValueTextView = ViewBindings.findChildViewById(rootView, id);
      if (corsEnabledValueTextView == null) {
        break missingId;
      }

      id = R.id.cors_section_title;
      TextView corsSectionTitle = ViewBindings.findChildViewById(rootView, id);
      if (corsSectionTitle == null) {
        break missingId;
      }

      // Tool entries are looked up in alphabetical order of their ids (chevron, menu item,
      // subtitle, title), which fixes which id is reported first when several are absent.
      id = R.id.get_sms_subscriptions_tool_chevron;
      ImageView getSmsSubscriptionsToolChevron = ViewBindings.findChildViewById(rootView, id);
      if (getSmsSubscriptionsToolChevron == null) {
        break missingId;
      }

      id = R.id.get_sms_subscriptions_tool_menu_item;
      LinearLayout getSmsSubscriptionsToolMenuItem = ViewBindings.findChildViewById(rootView, id);
      if (getSmsSubscriptionsToolMenuItem == null) {
        break missingId;
      }

      id = R.id.get_sms_subscriptions_tool_subtitle;
      TextView getSmsSubscriptionsToolSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (getSmsSubscriptionsToolSubtitle == null) {
        break missingId;
      }

      id = R.id.get_sms_subscriptions_tool_title;
      TextView getSmsSubscriptionsToolTitle = ViewBindings.findChildViewById(rootView, id);
      if (getSmsSubscriptionsToolTitle == null) {
        break missingId;
      }

      id = R.id.instructions_item;
      LinearLayout instructionsItem = ViewBindings.findChildViewById(rootView, id);
      if (instructionsItem == null) {
        break missingId;
      }

      id = R.id.instructions_title_text_view;
      TextView instructionsTitleTextView = ViewBindings.findChildViewById(rootView, id);
      if (instructionsTitleTextView == null) {
        break missingId;
      }

      id = R.id.instructions_value_text_view;
      TextView instructionsValueTextView = ViewBindings.findChildViewById(rootView, id);
      if (instructionsValueTextView == null) {
        break missingId;
      }

      id = R.id.list_inbox_tool_chevron;
      ImageView listInboxToolChevron = ViewBindings.findChildViewById(rootView, id);
      if (listInboxToolChevron == null) {
        break missingId;
      }

      id = R.id.list_inbox_tool_menu_item;
      LinearLayout listInboxToolMenuItem = ViewBindings.findChildViewById(rootView, id);
      if (listInboxToolMenuItem == null) {
        break missingId;
      }

      id = R.id.list_inbox_tool_subtitle;
      TextView listInboxToolSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (listInboxToolSubtitle == null) {
        break missingId;
      }

      id = R.id.list_inbox_tool_title;
      TextView listInboxToolTitle = ViewBindings.findChildViewById(rootView, id);
      if (listInboxToolTitle == null) {
        break missingId;
      }

      // The manage subscriptions lookups cover three views only, matching the three fields
      // declared for it.
      id = R.id.manage_subscriptions_chevron;
      ImageView manageSubscriptionsChevron = ViewBindings.findChildViewById(rootView, id);
      if (manageSubscriptionsChevron == null) {
        break missingId;
      }

      id = R.id.manage_subscriptions_title_text_view;
      TextView manageSubscriptionsTitleTextView = ViewBindings.findChildViewById(rootView, id);
      if (manageSubscriptionsTitleTextView == null) {
        break missingId;
      }

      id = R.id.manage_subscriptions_value_text_view;
      TextView manageSubscriptionsValueTextView = ViewBindings.findChildViewById(rootView, id);
      if (manageSubscriptionsValueTextView == null) {
        break missingId;
      }

      id = R.id.mcp_server_section_title;
      TextView mcpServerSectionTitle = ViewBindings.findChildViewById(rootView, id);
      if (mcpServerSectionTitle == null) {
        break missingId;
      }

      id = R.id.port_item;
      LinearLayout portItem = ViewBindings.findChildViewById(rootView, id);
      if (portItem == null) {
        break missingId;
      }

      id = R.id.port_title_text_view;
      TextView portTitleTextView = ViewBindings.findChildViewById(rootView, id);
      if (portTitleTextView == null) {
        break missingId;
      }

      id = R.id.port_value_text_view;
      TextView portValueTextView = ViewBindings.findChildViewById(rootView, id);
      if (portValueTextView == null) {
        break missingId;
      }

      id = R.id.send_sms_tool_chevron;
      ImageView sendSmsToolChevron = ViewBindings.findChildViewById(rootView, id);
      if (sendSmsToolChevron == null) {
        break missingId;
      }

      id = R.id.send_sms_tool_menu_item;
      LinearLayout sendSmsToolMenuItem = ViewBindings.findChildViewById(rootView, id);
      if (sendSmsToolMenuItem == null) {
        break missingId;
      }

      id = R.id.send_sms_tool_subtitle;
      TextView sendSmsToolSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (sendSmsToolSubtitle == null) {
        break missingId;
      }

      id = R.id.send_sms_tool_title;
      TextView sendSmsToolTitle = ViewBindings.findChildViewById(rootView, id);
      if (sendSmsToolTitle == null) {
        break missingId;
      }

      id = R.id.sim_access_item;
      LinearLayout simAccessItem = ViewBindings.findChildViewById(rootView, id);
      if (simAccessItem == null) {
        break missingId;
      }

      // Last lookup; once it passes, every local handed to the constructor below is non-null.
      id = R.id.top_app_bar;
      MaterialToolbar topAppBar = ViewBindings.findChildViewById(rootView, id);
      if (topAppBar == null) {
        break missingId;
      }

      // The cast assumes the layout's root is a LinearLayout; a view of another type passed to
      // bind would throw ClassCastException here, after all lookups had succeeded.
      return new FragmentMcpServiceConfigBinding((LinearLayout) rootView,
          basicAuthenticationEnabledItem, basicAuthenticationEnabledSwitch,
          basicAuthenticationEnabledTitleTextView, basicAuthenticationEnabledValueTextView,
          basicAuthenticationPasswordItem, basicAuthenticationPasswordTitleTextView,
          basicAuthenticationPasswordValueTextView, basicAuthenticationSectionTitle,
          basicAuthenticationUsernameItem, basicAuthenticationUsernameTitleTextView,
          basicAuthenticationUsernameValueTextView, corsAllowedOriginsItem,
          corsAllowedOriginsTitleTextView, corsAllowedOriginsValueTextView, corsEnabledItem,
          corsEnabledSwitch, corsEnabledTitleTextView, corsEnabledValueTextView, corsSectionTitle,
          getSmsSubscriptionsToolChevron, getSmsSubscriptionsToolMenuItem,
          getSmsSubscriptionsToolSubtitle, getSmsSubscriptionsToolTitle, instructionsItem,
          instructionsTitleTextView, instructionsValueTextView, listInboxToolChevron,
          listInboxToolMenuItem, listInboxToolSubtitle, listInboxToolTitle,
          manageSubscriptionsChevron, manageSubscriptionsTitleTextView,
          manageSubscriptionsValueTextView, mcpServerSectionTitle, portItem, portTitleTextView,
          portValueTextView, sendSmsToolChevron, sendSmsToolMenuItem, sendSmsToolSubtitle,
          sendSmsToolTitle, simAccessItem, topAppBar);
    }
    // Reached only through a break, so id is the one whose lookup returned null; getResourceName
    // turns it into the package:type/entry form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown as NullPointerException with the resolved name, so the failure points at the absent
    // view; callers catching it learn only the first missing id.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
