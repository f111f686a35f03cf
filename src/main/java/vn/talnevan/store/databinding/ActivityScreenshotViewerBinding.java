/*
 * Binds the activity_screenshot_viewer layout: a FrameLayout root, a counter TextView and a
 * full-size ImageView. Both inflate overloads end in bind. bind finds both children by id and
 * throws NullPointerException, naming the first absent id, instead of returning a partial binding.
 */
package vn.talnevan.store.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import vn.talnevan.store.R;

public final class ActivityScreenshotViewerBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView screenshotFullCounter;

  @NonNull
  public final ImageView screenshotFullImage;

  /**
   * Private; instances come only from bind, after both child views have been found.
   */
  private ActivityScreenshotViewerBinding(@NonNull FrameLayout rootView,
      @NonNull TextView screenshotFullCounter, @NonNull ImageView screenshotFullImage) {
    this.rootView = rootView;
    this.screenshotFullCounter = screenshotFullCounter;
    this.screenshotFullImage = screenshotFullImage;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityScreenshotViewerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityScreenshotViewerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params here. Attaching happens afterwards and needs a
    // non-null parent whenever attachToParent is true.
    View root = inflater.inflate(R.layout.activity_screenshot_viewer, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityScreenshotViewerBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the first missing view can be reported below.
    int id;
    // The counter is looked up before the image, so if both are absent only
    // screenshot_full_counter is named in the exception.
    missingId: {
      id = R.id.screenshot_full_counter;
      TextView screenshotFullCounter = ViewBindings.findChildViewById(rootView, id);
      if (screenshotFullCounter == null) {
        break missingId;
      }

      id = R.id.screenshot_full_image;
      ImageView screenshotFullImage = ViewBindings.findChildViewById(rootView, id);
      if (screenshotFullImage == null) {
        break missingId;
      }

      // The cast assumes the layout root is a FrameLayout; any other root type throws
      // ClassCastException here.
      return new ActivityScreenshotViewerBinding((FrameLayout) rootView, screenshotFullCounter,
          screenshotFullImage);
    }
    // The message carries the resolved resource name, so it ends in id/screenshot_full_image when
    // only the image is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
