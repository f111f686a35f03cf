/*
 * Binds the activity_technical_support layout: a FrameLayout root and thirteen child views,
 * including a back button, text values, QR images and their row and column containers, a locations
 * container, a ProgressBar and a ScrollView. The inflate overloads create the tree and hand it to
 * bind. bind fetches each child by id in alphabetical order of id, and jumps out of a labelled
 * block on the first absent one. In that case it throws NullPointerException naming that id.
 * Otherwise it passes all thirteen views, plus the cast root, to the private constructor, which
 * stores them in final fields. Nothing is changed after construction.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import vn.talnevan.store.R;

public final class ActivityTechnicalSupportBinding implements ViewBinding {
  /**
   * Held privately and returned by getRoot; it is the view given to bind, cast to FrameLayout.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final Button btnTechSupportBack;

  @NonNull
  public final LinearLayout techSupportGuideQrRow;

  @NonNull
  public final TextView techSupportHotlineValue;

  @NonNull
  public final TextView techSupportIntro;

  /**
   * A LinearLayout rather than a TextView, so callers can add child rows to it.
   */
  @NonNull
  public final LinearLayout techSupportLocationsContainer;

  @NonNull
  public final TextView techSupportLocationsHeading;

  @NonNull
  public final ProgressBar techSupportProgress;

  @NonNull
  public final ImageView techSupportQr;

  @NonNull
  public final LinearLayout techSupportQrColumn;

  @NonNull
  public final ImageView techSupportQrGuide;

  @NonNull
  public final LinearLayout techSupportQrSupportSection;

  @NonNull
  public final ScrollView techSupportScroll;

  @NonNull
  public final TextView techSupportZaloValue;

  /**
   * Parameter order must match the argument order in bind's return statement, because several
   * parameters share a type. Swapping two LinearLayout or TextView arguments would compile and
   * silently mix up the fields.
   */
  private ActivityTechnicalSupportBinding(@NonNull FrameLayout rootView,
      @NonNull Button btnTechSupportBack, @NonNull LinearLayout techSupportGuideQrRow,
      @NonNull TextView techSupportHotlineValue, @NonNull TextView techSupportIntro,
      @NonNull LinearLayout techSupportLocationsContainer,
      @NonNull TextView techSupportLocationsHeading, @NonNull ProgressBar techSupportProgress,
      @NonNull ImageView techSupportQr, @NonNull LinearLayout techSupportQrColumn,
      @NonNull ImageView techSupportQrGuide, @NonNull LinearLayout techSupportQrSupportSection,
      @NonNull ScrollView techSupportScroll, @NonNull TextView techSupportZaloValue) {
    this.rootView = rootView;
    this.btnTechSupportBack = btnTechSupportBack;
    this.techSupportGuideQrRow = techSupportGuideQrRow;
    this.techSupportHotlineValue = techSupportHotlineValue;
    this.techSupportIntro = techSupportIntro;
    this.techSupportLocationsContainer = techSupportLocationsContainer;
    this.techSupportLocationsHeading = techSupportLocationsHeading;
    this.techSupportProgress = techSupportProgress;
    this.techSupportQr = techSupportQr;
    this.techSupportQrColumn = techSupportQrColumn;
    this.techSupportQrGuide = techSupportQrGuide;
    this.techSupportQrSupportSection = techSupportQrSupportSection;
    this.techSupportScroll = techSupportScroll;
    this.techSupportZaloValue = techSupportZaloValue;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityTechnicalSupportBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent and no attachment, so the root keeps no layout params from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityTechnicalSupportBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Any given parent only shapes layout params. The actual attach below calls addView, which
    // requires a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.activity_technical_support, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityTechnicalSupportBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the first missing view can be reported below.
    int id;
    // Each failed check breaks out of this block, which skips the return and leaves id at the
    // first id that could not be found.
    missingId: {
      // Checks run in the order written; if both tech_support_qr and tech_support_scroll are
      // absent, only tech_support_qr is reported.
      id = R.id.btn_tech_support_back;
      Button btnTechSupportBack = ViewBindings.findChildViewById(rootView, id);
      if (btnTechSupportBack == null) {
        break missingId;
      }

      id = R.id.tech_support_guide_qr_row;
      LinearLayout techSupportGuideQrRow = ViewBindings.findChildViewById(rootView, id);
      if (techSupportGuideQrRow == null) {
        break missingId;
      }

      id = R.id.tech_support_hotline_value;
      TextView techSupportHotlineValue = ViewBindings.findChildViewById(rootView, id);
      if (techSupportHotlineValue == null) {
        break missingId;
      }

      id = R.id.tech_support_intro;
      TextView techSupportIntro = ViewBindings.findChildViewById(rootView, id);
      if (techSupportIntro == null) {
        break missingId;
      }

      id = R.id.tech_support_locations_container;
      // The generic lookup casts to the declared type, so a view of another class under this id
      // throws ClassCastException instead of the missing-view exception.
      LinearLayout techSupportLocationsContainer = ViewBindings.findChildViewById(rootView, id);
      if (techSupportLocationsContainer == null) {
        break missingId;
      }

      id = R.id.tech_support_locations_heading;
      TextView techSupportLocationsHeading = ViewBindings.findChildViewById(rootView, id);
      if (techSupportLocationsHeading == null) {
        break missingId;
      }

      id = R.id.tech_support_progress;
      ProgressBar techSupportProgress = ViewBindings.findChildViewById(rootView, id);
      if (techSupportProgress == null) {
        break missingId;
      }

      id = R.id.tech_support_qr;
      ImageView techSupportQr = ViewBindings.findChildViewById(rootView, id);
      if (techSupportQr == null) {
        break missingId;
      }

      id = R.id.tech_support_qr_column;
      LinearLayout techSupportQrColumn = ViewBindings.findChildViewById(rootView, id);
      if (techSupportQrColumn == null) {
        break missingId;
      }

      id = R.id.tech_support_qr_guide;
      ImageView techSupportQrGuide = ViewBindings.findChildViewById(rootView, id);
      if (techSupportQrGuide == null) {
        break missingId;
      }

      id = R.id.tech_support_qr_support_section;
      LinearLayout techSupportQrSupportSection = ViewBindings.findChildViewById(rootView, id);
      if (techSupportQrSupportSection == null) {
        break missingId;
      }

      id = R.id.tech_support_scroll;
      // findChildViewById searches the root's descendants, so the ScrollView must sit below the
      // FrameLayout root, not be the root itself.
      ScrollView techSupportScroll = ViewBindings.findChildViewById(rootView, id);
      if (techSupportScroll == null) {
        break missingId;
      }

      id = R.id.tech_support_zalo_value;
      TextView techSupportZaloValue = ViewBindings.findChildViewById(rootView, id);
      if (techSupportZaloValue == null) {
        break missingId;
      }

      // Reached only after all thirteen lookups succeeded. The root cast throws ClassCastException
      // if the layout root is not a FrameLayout.
      return new ActivityTechnicalSupportBinding((FrameLayout) rootView, btnTechSupportBack,
          techSupportGuideQrRow, techSupportHotlineValue, techSupportIntro,
          techSupportLocationsContainer, techSupportLocationsHeading, techSupportProgress,
          techSupportQr, techSupportQrColumn, techSupportQrGuide, techSupportQrSupportSection,
          techSupportScroll, techSupportZaloValue);
    }
    // getResourceName turns the numeric id into a package:type/name string, so a missing
    // tech_support_progress yields a message ending in id/tech_support_progress.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
