/*
 * Binds the activity_warranty_web_lookup layout: a LinearLayout root, a back button and a WebView.
 * bind looks up the two children by id and throws, naming the first absent one, if either is
 * missing. warrantyWebRoot is not looked up; it is the root view itself, so it and getRoot refer
 * to the same object.
 */
package vn.talnevan.store.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import vn.talnevan.store.R;

public final class ActivityWarrantyWebLookupBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button warrantyWebBack;

  @NonNull
  public final LinearLayout warrantyWebRoot;

  @NonNull
  public final WebView warrantyWebView;

  /**
   * Private; bind passes rootView twice, once as the root and once as warrantyWebRoot.
   */
  private ActivityWarrantyWebLookupBinding(@NonNull LinearLayout rootView,
      @NonNull Button warrantyWebBack, @NonNull LinearLayout warrantyWebRoot,
      @NonNull WebView warrantyWebView) {
    this.rootView = rootView;
    this.warrantyWebBack = warrantyWebBack;
    this.warrantyWebRoot = warrantyWebRoot;
    this.warrantyWebView = warrantyWebView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityWarrantyWebLookupBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent and without attaching, so no layout params come from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityWarrantyWebLookupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params here. Attaching below needs a non-null parent
    // whenever attachToParent is true.
    View root = inflater.inflate(R.layout.activity_warranty_web_lookup, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityWarrantyWebLookupBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the first missing view can be reported below.
    int id;
    missingId: {
      id = R.id.warranty_web_back;
      Button warrantyWebBack = ViewBindings.findChildViewById(rootView, id);
      if (warrantyWebBack == null) {
        break missingId;
      }

      // The root's own id is not searched for, because findChildViewById only looks below the
      // root. The cast is used instead and cannot trigger the missing-view path, though a
      // non-LinearLayout root throws ClassCastException. id is left at warranty_web_back until the
      // next lookup.
      LinearLayout warrantyWebRoot = (LinearLayout) rootView;

      id = R.id.warranty_web_view;
      WebView warrantyWebView = ViewBindings.findChildViewById(rootView, id);
      if (warrantyWebView == null) {
        break missingId;
      }

      // Reached only when both the button and the WebView were found.
      return new ActivityWarrantyWebLookupBinding((LinearLayout) rootView, warrantyWebBack,
          warrantyWebRoot, warrantyWebView);
    }
    // Resolves the id left by the failed lookup into a package:id/name string for the exception
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
