/*
 * Holds typed references to every view the app detail screen needs, so callers reach each one
 * through a field instead of looking it up. inflate builds the tree from
 * R.layout.activity_app_detail, optionally adds it to a parent, then passes the new root to bind.
 * bind looks up each required id beneath that root in a fixed order and calls the private
 * constructor only once all of them are found. The first absent id aborts binding with a
 * NullPointerException that names it. getRoot returns the ScrollView at the top of the tree, which
 * is the view to display or add to a container.
 */
package vn.talnevan.store.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import vn.talnevan.store.R;

public final class ActivityAppDetailBinding implements ViewBinding {
  /**
   * Top of the inflated tree. bind obtains it by casting the view it was given, so only a
   * ScrollView root can produce a binding.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * Each public view field is final and set once by the constructor, so callers can read these
   * views but never reassign them to other views.
   */
  @NonNull
  public final Button btnAction;

  @NonNull
  public final Button btnCancelDownload;

  @NonNull
  public final Button btnDetailBack;

  @NonNull
  public final Button btnOpen;

  @NonNull
  public final Button btnUninstall;

  @NonNull
  public final TextView detailCategory;

  @NonNull
  public final TextView detailDescription;

  @NonNull
  public final LinearLayout detailDescriptionCard;

  @NonNull
  public final LinearLayout detailDescriptionContainer;

  @NonNull
  public final TextView detailDeveloper;

  @NonNull
  public final ImageView detailHeroCover;

  @NonNull
  public final FrameLayout detailHeroCoverFrame;

  @NonNull
  public final LinearLayout detailHeroRow;

  @NonNull
  public final LinearLayout detailHeroWrapper;

  @NonNull
  public final ImageView detailIcon;

  @NonNull
  public final LinearLayout detailInstalledActions;

  @NonNull
  public final LinearLayout detailInstallingSection;

  @NonNull
  public final TextView detailInstallingSubtitle;

  @NonNull
  public final TextView detailInstallingTitle;

  @NonNull
  public final LinearLayout detailMediaSection;

  @NonNull
  public final ProgressBar detailProgressBar;

  @NonNull
  public final TextView detailProgressPercent;

  @NonNull
  public final LinearLayout detailProgressSection;

  @NonNull
  public final TextView detailProgressSize;

  @NonNull
  public final TextView detailProgressSpeed;

  @NonNull
  public final RecyclerView detailRelatedList;

  @NonNull
  public final LinearLayout detailRelatedSection;

  @NonNull
  public final RecyclerView detailScreenshotsList;

  @NonNull
  public final TextView detailSize;

  @NonNull
  public final View detailSizeBadgeDivider;

  @NonNull
  public final LinearLayout detailSizeStatusRow;

  @NonNull
  public final TextView detailStatusBadge;

  @NonNull
  public final TextView detailStoreStatus;

  @NonNull
  public final TextView detailTitle;

  @NonNull
  public final LinearLayout detailTopHeaderSpacer;

  @NonNull
  public final TextView detailTopMeta;

  @NonNull
  public final TextView detailTopScreenTitle;

  @NonNull
  public final TextView detailVersion;

  private ActivityAppDetailBinding(@NonNull ScrollView rootView, @NonNull Button btnAction,
      @NonNull Button btnCancelDownload, @NonNull Button btnDetailBack, @NonNull Button btnOpen,
      @NonNull Button btnUninstall, @NonNull TextView detailCategory,
      @NonNull TextView detailDescription, @NonNull LinearLayout detailDescriptionCard,
      @NonNull LinearLayout detailDescriptionContainer, @NonNull TextView detailDeveloper,
      @NonNull ImageView detailHeroCover, @NonNull FrameLayout detailHeroCoverFrame,
      @NonNull LinearLayout detailHeroRow, @NonNull LinearLayout detailHeroWrapper,
      @NonNull ImageView detailIcon, @NonNull LinearLayout detailInstalledActions,
      @NonNull LinearLayout detailInstallingSection, @NonNull TextView detailInstallingSubtitle,
      @NonNull TextView detailInstallingTitle, @NonNull LinearLayout detailMediaSection,
      @NonNull ProgressBar detailProgressBar, @NonNull TextView detailProgressPercent,
      @NonNull LinearLayout detailProgressSection, @NonNull TextView detailProgressSize,
      @NonNull TextView detailProgressSpeed, @NonNull RecyclerView detailRelatedList,
      @NonNull LinearLayout detailRelatedSection, @NonNull RecyclerView detailScreenshotsList,
      @NonNull TextView detailSize, @NonNull View detailSizeBadgeDivider,
      @NonNull LinearLayout detailSizeStatusRow, @NonNull TextView detailStatusBadge,
      @NonNull TextView detailStoreStatus, @NonNull TextView detailTitle,
      @NonNull LinearLayout detailTopHeaderSpacer, @NonNull TextView detailTopMeta,
      @NonNull TextView detailTopScreenTitle, @NonNull TextView detailVersion) {
    // Plain reference assignment: each field is the very view object in the tree, so changes made
    // through a field show in the displayed layout.
    this.rootView = rootView;
    this.btnAction = btnAction;
    this.btnCancelDownload = btnCancelDownload;
    this.btnDetailBack = btnDetailBack;
    this.btnOpen = btnOpen;
    this.btnUninstall = btnUninstall;
    this.detailCategory = detailCategory;
    this.detailDescription = detailDescription;
    this.detailDescriptionCard = detailDescriptionCard;
    this.detailDescriptionContainer = detailDescriptionContainer;
    this.detailDeveloper = detailDeveloper;
    this.detailHeroCover = detailHeroCover;
    this.detailHeroCoverFrame = detailHeroCoverFrame;
    this.detailHeroRow = detailHeroRow;
    this.detailHeroWrapper = detailHeroWrapper;
    this.detailIcon = detailIcon;
    this.detailInstalledActions = detailInstalledActions;
    this.detailInstallingSection = detailInstallingSection;
    this.detailInstallingSubtitle = detailInstallingSubtitle;
    this.detailInstallingTitle = detailInstallingTitle;
    this.detailMediaSection = detailMediaSection;
    this.detailProgressBar = detailProgressBar;
    this.detailProgressPercent = detailProgressPercent;
    this.detailProgressSection = detailProgressSection;
    this.detailProgressSize = detailProgressSize;
    this.detailProgressSpeed = detailProgressSpeed;
    this.detailRelatedList = detailRelatedList;
    this.detailRelatedSection = detailRelatedSection;
    this.detailScreenshotsList = detailScreenshotsList;
    this.detailSize = detailSize;
    this.detailSizeBadgeDivider = detailSizeBadgeDivider;
    this.detailSizeStatusRow = detailSizeStatusRow;
    this.detailStatusBadge = detailStatusBadge;
    this.detailStoreStatus = detailStoreStatus;
    this.detailTitle = detailTitle;
    this.detailTopHeaderSpacer = detailTopHeaderSpacer;
    this.detailTopMeta = detailTopMeta;
    this.detailTopScreenTitle = detailTopScreenTitle;
    this.detailVersion = detailVersion;
  }

  /**
   * Satisfies ViewBinding with the narrower ScrollView return type, so callers that need scroll
   * behaviour get it without a cast.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Builds a detached tree. With no parent to consult, the inflater creates no layout parameters
   * for the root, so they come from whatever container the caller later adds it to.
   */
  @NonNull
  public static ActivityAppDetailBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * A true attachToParent needs a non-null parent, otherwise parent.addView throws
   * NullPointerException. The result is always the binding for the new tree, never one for the
   * parent.
   */
  @NonNull
  public static ActivityAppDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is passed so the inflater can build layout parameters for the root from it, but
    // attaching is left false. With attaching on, LayoutInflater would return the parent instead
    // of the inflated root, and bind needs the root.
    View root = inflater.inflate(R.layout.activity_app_detail, parent, false);
    // Adding the root here gives the same attached result as letting the inflater do it, while
    // root still points at the layout's own top view.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Also works on a tree the caller already has, as long as rootView is this layout's ScrollView.
   * The labeled block gives every failed lookup one shared exit: break skips the return and lands
   * on the throw, with id still holding the id that failed.
   */
  @NonNull
  public static ActivityAppDetailBinding bind(@NonNull View rootView) {
    // Reassigned before each lookup so that, after a break, it names exactly the view that was
    // absent.
    int id;
    // The label and the String declared after the block can both be called missingId, because Java
    // keeps labels and variables in separate namespaces.
    missingId: {
      id = R.id.btn_action;
      // findChildViewById searches the views below rootView. Its generic result is cast to Button
      // on assignment, so a view that has this id but is another class throws ClassCastException
      // instead of counting as missing.
      Button btnAction = ViewBindings.findChildViewById(rootView, id);
      if (btnAction == null) {
        break missingId;
      }

      id = R.id.btn_cancel_download;
      Button btnCancelDownload = ViewBindings.findChildViewById(rootView, id);
      // Lookups run in field order and stop at the first absent view. For example, if btn_action
      // is found but btn_cancel_download is not, id holds R.id.btn_cancel_download at this break.
      // The later ids are never tried, and the exception names btn_cancel_download.
      if (btnCancelDownload == null) {
        break missingId;
      }

      id = R.id.btn_detail_back;
      Button btnDetailBack = ViewBindings.findChildViewById(rootView, id);
      if (btnDetailBack == null) {
        break missingId;
      }

      id = R.id.btn_open;
      Button btnOpen = ViewBindings.findChildViewById(rootView, id);
      if (btnOpen == null) {
        break missingId;
      }

      id = R.id.btn_uninstall;
      Button btnUninstall = ViewBindings.findChildViewById(rootView, id);
      if (btnUninstall == null) {
        break missingId;
      }

      id = R.id.detail_category;
      TextView detailCategory = ViewBindings.findChildViewById(rootView, id);
      if (detailCategory == null) {
        break missingId;
      }

      id = R.id.detail_description;
      TextView detailDescription = ViewBindings.findChildViewById(rootView, id);
      if (detailDescription == null) {
        break missingId;
      }

      id = R.id.detail_description_card;
      // Container views such as this card are bound alongside the views inside them, so a caller
      // can change the visibility of the whole group through one field.
      LinearLayout detailDescriptionCard = ViewBindings.findChildViewById(rootView, id);
      if (detailDescriptionCard == null) {
        break missingId;
      }

      id = R.id.detail_description_container;
      LinearLayout detailDescriptionContainer = ViewBindings.findChildViewById(rootView, id);
      if (detailDescriptionContainer == null) {
        break missingId;
      }

      id = R.id.detail_developer;
      TextView detailDeveloper = ViewBindings.findChildViewById(rootView, id);
      if (detailDeveloper == null) {
        break missingId;
      }

      id = R.id.detail_hero_cover;
      ImageView detailHeroCover = ViewBindings.findChildViewById(rootView, id);
      if (detailHeroCover == null) {
        break missingId;
      }

      id = R.id.detail_hero_cover_frame;
      FrameLayout detailHeroCoverFrame = ViewBindings.findChildViewById(rootView, id);
      if (detailHeroCoverFrame == null) {
        break missingId;
      }

      id = R.id.detail_hero_row;
      LinearLayout detailHeroRow = ViewBindings.findChildViewById(rootView, id);
      if (detailHeroRow == null) {
        break missingId;
      }

      id = R.id.detail_hero_wrapper;
      LinearLayout detailHeroWrapper = ViewBindings.findChildViewById(rootView, id);
      if (detailHeroWrapper == null) {
        break missingId;
      }

      id = R.id.detail_icon;
      ImageView detailIcon = ViewBindings.findChildViewById(rootView, id);
      if (detailIcon == null) {
        break missingId;
      }

      id = R.id.detail_installed_actions;
      LinearLayout detailInstalledActions = ViewBindings.findChildViewById(rootView, id);
      if (detailInstalledActions == null) {
        break missingId;
      }

      id = R.id.detail_installing_section;
      LinearLayout detailInstallingSection = ViewBindings.findChildViewById(rootView, id);
      if (detailInstallingSection == null) {
        break missingId;
      }

      id = R.id.detail_installing_subtitle;
      TextView detailInstallingSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (detailInstallingSubtitle == null) {
        break missingId;
      }

      id = R.id.detail_installing_title;
      TextView detailInstallingTitle = ViewBindings.findChildViewById(rootView, id);
      if (detailInstallingTitle == null) {
        break missingId;
      }

      id = R.id.detail_media_section;
      LinearLayout detailMediaSection = ViewBindings.findChildViewById(rootView, id);
      if (detailMediaSection == null) {
        break missingId;
      }

      // The ProgressBar is looked up like any other view. Its range and current progress keep
      // whatever the layout file sets until a caller changes them.
      id = R.id.detail_progress_bar;
      ProgressBar detailProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (detailProgressBar == null) {
        break missingId;
      }

      id = R.id.detail_progress_percent;
      TextView detailProgressPercent = ViewBindings.findChildViewById(rootView, id);
      if (detailProgressPercent == null) {
        break missingId;
      }

      id = R.id.detail_progress_section;
      LinearLayout detailProgressSection = ViewBindings.findChildViewById(rootView, id);
      if (detailProgressSection == null) {
        break missingId;
      }

      id = R.id.detail_progress_size;
      TextView detailProgressSize = ViewBindings.findChildViewById(rootView, id);
      if (detailProgressSize == null) {
        break missingId;
      }

      id = R.id.detail_progress_speed;
      TextView detailProgressSpeed = ViewBindings.findChildViewById(rootView, id);
      if (detailProgressSpeed == null) {
        break missingId;
      }

      // Only presence and type are checked. Binding sets no adapter or layout manager on this
      // RecyclerView, so that setup comes from the layout file or the caller.
      id = R.id.detail_related_list;
      RecyclerView detailRelatedList = ViewBindings.findChildViewById(rootView, id);
      if (detailRelatedList == null) {
        break missingId;
      }

      id = R.id.detail_related_section;
      LinearLayout detailRelatedSection = ViewBindings.findChildViewById(rootView, id);
      if (detailRelatedSection == null) {
        break missingId;
      }

      id = R.id.detail_screenshots_list;
      RecyclerView detailScreenshotsList = ViewBindings.findChildViewById(rootView, id);
      if (detailScreenshotsList == null) {
        break missingId;
      }

      id = R.id.detail_size;
      TextView detailSize = ViewBindings.findChildViewById(rootView, id);
      if (detailSize == null) {
        break missingId;
      }

      // Typed as a plain View, so any view class carrying this id satisfies the lookup.
      id = R.id.detail_size_badge_divider;
      View detailSizeBadgeDivider = ViewBindings.findChildViewById(rootView, id);
      if (detailSizeBadgeDivider == null) {
        break missingId;
      }

      id = R.id.detail_size_status_row;
      LinearLayout detailSizeStatusRow = ViewBindings.findChildViewById(rootView, id);
      if (detailSizeStatusRow == null) {
        break missingId;
      }

      id = R.id.detail_status_badge;
      TextView detailStatusBadge = ViewBindings.findChildViewById(rootView, id);
      if (detailStatusBadge == null) {
        break missingId;
      }

      id = R.id.detail_store_status;
      TextView detailStoreStatus = ViewBindings.findChildViewById(rootView, id);
      if (detailStoreStatus == null) {
        break missingId;
      }

      id = R.id.detail_title;
      TextView detailTitle = ViewBindings.findChildViewById(rootView, id);
      if (detailTitle == null) {
        break missingId;
      }

      id = R.id.detail_top_header_spacer;
      LinearLayout detailTopHeaderSpacer = ViewBindings.findChildViewById(rootView, id);
      if (detailTopHeaderSpacer == null) {
        break missingId;
      }

      id = R.id.detail_top_meta;
      TextView detailTopMeta = ViewBindings.findChildViewById(rootView, id);
      if (detailTopMeta == null) {
        break missingId;
      }

      id = R.id.detail_top_screen_title;
      TextView detailTopScreenTitle = ViewBindings.findChildViewById(rootView, id);
      if (detailTopScreenTitle == null) {
        break missingId;
      }

      id = R.id.detail_version;
      TextView detailVersion = ViewBindings.findChildViewById(rootView, id);
      if (detailVersion == null) {
        break missingId;
      }

      // Reached only when every lookup succeeded. The cast to ScrollView still throws
      // ClassCastException if bind was handed some other root, even though all children were
      // found.
      return new ActivityAppDetailBinding((ScrollView) rootView, btnAction, btnCancelDownload,
          btnDetailBack, btnOpen, btnUninstall, detailCategory, detailDescription,
          detailDescriptionCard, detailDescriptionContainer, detailDeveloper, detailHeroCover,
          detailHeroCoverFrame, detailHeroRow, detailHeroWrapper, detailIcon,
          detailInstalledActions, detailInstallingSection, detailInstallingSubtitle,
          detailInstallingTitle, detailMediaSection, detailProgressBar, detailProgressPercent,
          detailProgressSection, detailProgressSize, detailProgressSpeed, detailRelatedList,
          detailRelatedSection, detailScreenshotsList, detailSize, detailSizeBadgeDivider,
          detailSizeStatusRow, detailStatusBadge, detailStoreStatus, detailTitle,
          detailTopHeaderSpacer, detailTopMeta, detailTopScreenTitle, detailVersion);
    }
    // Resolved only on failure, so the lookup cost is paid only when a view is missing. A message
    // might read "Missing required view with ID: vn.talnevan.store:id/btn_open".
    String missingId = rootView.getResources().getResourceName(id);
    // Throws instead of returning null, so every path that does return from bind, and therefore
    // from inflate, yields a fully populated binding.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
