/*
 * Binds the device tools layout, whose root is itself the only bound view, a FrameLayout used as a
 * container. inflate builds it from R.layout.activity_device_tools. bind performs no child lookup
 * and exposes the same object through both getRoot and deviceToolsContainer.
 */
package vn.talnevan.store.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import vn.talnevan.store.R;

public final class ActivityDeviceToolsBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout deviceToolsContainer;

  private ActivityDeviceToolsBinding(@NonNull FrameLayout rootView,
      @NonNull FrameLayout deviceToolsContainer) {
    this.rootView = rootView;
    this.deviceToolsContainer = deviceToolsContainer;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityDeviceToolsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityDeviceToolsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_device_tools, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityDeviceToolsBinding bind(@NonNull View rootView) {
    // This explicit check is needed because bind does no lookup that would otherwise fail on a
    // null root.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Same object as rootView. A root of any other class throws ClassCastException here.
    FrameLayout deviceToolsContainer = (FrameLayout) rootView;

    return new ActivityDeviceToolsBinding((FrameLayout) rootView, deviceToolsContainer);
  }
}
