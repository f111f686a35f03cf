/*
 * Holds typed references to the eleven views of the fullscreen guide QR layout, all found beneath
 * a FrameLayout root. inflate builds the tree from R.layout.activity_guide_qr_fullscreen,
 * optionally adds it to a parent, and hands the root to bind. bind resolves every id in a fixed
 * order and builds the binding only when each one is found. Otherwise it throws a
 * NullPointerException naming the first id that is absent, so a returned binding never holds a
 * null field.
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
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import vn.talnevan.store.R;

public final class ActivityGuideQrFullscreenBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout guideIllustrationInner;

  @NonNull
  public final FrameLayout guideIllustrationTrack;

  @NonNull
  public final FrameLayout guideQrCard;

  @NonNull
  public final Button guideQrClose;

  @NonNull
  public final LinearLayout guideQrContent;

  @NonNull
  public final ImageView guideQrImage;

  @NonNull
  public final TextView guideQrInstruction;

  @NonNull
  public final ProgressBar guideQrProgress;

  @NonNull
  public final LinearLayout guideQrRightPanel;

  @NonNull
  public final TextView guideQrTitle;

  @NonNull
  public final View guideScanLine;

  /**
   * Private, so instances come only from bind after each view has been found. Several parameters
   * share the FrameLayout, LinearLayout or TextView types, so a reordered argument would compile
   * and bind the wrong view.
   */
  private ActivityGuideQrFullscreenBinding(@NonNull FrameLayout rootView,
      @NonNull FrameLayout guideIllustrationInner, @NonNull FrameLayout guideIllustrationTrack,
      @NonNull FrameLayout guideQrCard, @NonNull Button guideQrClose,
      @NonNull LinearLayout guideQrContent, @NonNull ImageView guideQrImage,
      @NonNull TextView guideQrInstruction, @NonNull ProgressBar guideQrProgress,
      @NonNull LinearLayout guideQrRightPanel, @NonNull TextView guideQrTitle,
      @NonNull View guideScanLine) {
    this.rootView = rootView;
    this.guideIllustrationInner = guideIllustrationInner;
    this.guideIllustrationTrack = guideIllustrationTrack;
    this.guideQrCard = guideQrCard;
    this.guideQrClose = guideQrClose;
    this.guideQrContent = guideQrContent;
    this.guideQrImage = guideQrImage;
    this.guideQrInstruction = guideQrInstruction;
    this.guideQrProgress = guideQrProgress;
    this.guideQrRightPanel = guideQrRightPanel;
    this.guideQrTitle = guideQrTitle;
    this.guideScanLine = guideScanLine;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Builds a detached tree with no parent, leaving the caller to add getRoot wherever it belongs.
   */
  @NonNull
  public static ActivityGuideQrFullscreenBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityGuideQrFullscreenBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent supplies layout parameters for the root but is not attached through the inflater,
    // since that would make inflate return the parent instead of this layout's root.
    View root = inflater.inflate(R.layout.activity_guide_qr_fullscreen, parent, false);
    // Passing true with a null parent throws NullPointerException from addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Each lookup sets id first and breaks out of the labeled block on null. The throw after the
   * block therefore reports the first view, in this order, that is absent.
   */
  @NonNull
  public static ActivityGuideQrFullscreenBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.guide_illustration_inner;
      FrameLayout guideIllustrationInner = ViewBindings.findChildViewById(rootView, id);
      if (guideIllustrationInner == null) {
        break missingId;
      }

      id = R.id.guide_illustration_track;
      FrameLayout guideIllustrationTrack = ViewBindings.findChildViewById(rootView, id);
      if (guideIllustrationTrack == null) {
        break missingId;
      }

      id = R.id.guide_qr_card;
      FrameLayout guideQrCard = ViewBindings.findChildViewById(rootView, id);
      if (guideQrCard == null) {
        break missingId;
      }

      id = R.id.guide_qr_close;
      // A view with this id that is not a Button fails the implicit cast with ClassCastException
      // instead of counting as missing.
      Button guideQrClose = ViewBindings.findChildViewById(rootView, id);
      if (guideQrClose == null) {
        break missingId;
      }

      id = R.id.guide_qr_content;
      LinearLayout guideQrContent = ViewBindings.findChildViewById(rootView, id);
      if (guideQrContent == null) {
        break missingId;
      }

      id = R.id.guide_qr_image;
      ImageView guideQrImage = ViewBindings.findChildViewById(rootView, id);
      if (guideQrImage == null) {
        break missingId;
      }

      id = R.id.guide_qr_instruction;
      TextView guideQrInstruction = ViewBindings.findChildViewById(rootView, id);
      if (guideQrInstruction == null) {
        break missingId;
      }

      id = R.id.guide_qr_progress;
      ProgressBar guideQrProgress = ViewBindings.findChildViewById(rootView, id);
      if (guideQrProgress == null) {
        break missingId;
      }

      id = R.id.guide_qr_right_panel;
      LinearLayout guideQrRightPanel = ViewBindings.findChildViewById(rootView, id);
      if (guideQrRightPanel == null) {
        break missingId;
      }

      id = R.id.guide_qr_title;
      TextView guideQrTitle = ViewBindings.findChildViewById(rootView, id);
      if (guideQrTitle == null) {
        break missingId;
      }

      id = R.id.guide_scan_line;
      // Typed as a plain View, so any view class with this id is accepted.
      View guideScanLine = ViewBindings.findChildViewById(rootView, id);
      if (guideScanLine == null) {
        break missingId;
      }

      // The root is cast to FrameLayout only after every child lookup has succeeded, so a wrong
      // root type surfaces as ClassCastException, not as a missing id.
      return new ActivityGuideQrFullscreenBinding((FrameLayout) rootView, guideIllustrationInner,
          guideIllustrationTrack, guideQrCard, guideQrClose, guideQrContent, guideQrImage,
          guideQrInstruction, guideQrProgress, guideQrRightPanel, guideQrTitle, guideScanLine);
    }
    // getResourceName turns the numeric id back into its package:type/name form for the message.
    // It runs only on this failure path.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
