/*
 * Wraps the activity_main layout so that its FrameLayout root and five child views can be reached
 * through typed final fields. Both inflate overloads build the view tree and pass it to bind. bind
 * looks up every child by id, stops at the first one that is absent and throws, and otherwise
 * builds the binding through the private constructor. Callers that already hold an inflated tree
 * can call bind directly. Apart from the view references, the object keeps no state.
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

public final class ActivityMainBinding implements ViewBinding {
  /**
   * Kept private and handed out by getRoot; it is the same view object that was passed to bind,
   * cast to FrameLayout.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout fragmentContainer;

  @NonNull
  public final TextView launchNetworkStatus;

  @NonNull
  public final ImageView launchSplashLogo;

  @NonNull
  public final FrameLayout launchSplashOverlay;

  @NonNull
  public final TextView mainNetworkBanner;

  /**
   * Private, so the only way to get an instance is through bind, after all five lookups have
   * succeeded.
   */
  private ActivityMainBinding(@NonNull FrameLayout rootView,
      @NonNull FrameLayout fragmentContainer, @NonNull TextView launchNetworkStatus,
      @NonNull ImageView launchSplashLogo, @NonNull FrameLayout launchSplashOverlay,
      @NonNull TextView mainNetworkBanner) {
    this.rootView = rootView;
    this.fragmentContainer = fragmentContainer;
    this.launchNetworkStatus = launchNetworkStatus;
    this.launchSplashLogo = launchSplashLogo;
    this.launchSplashOverlay = launchSplashOverlay;
    this.mainNetworkBanner = mainNetworkBanner;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Passing a null parent means the root gets no layout params from a parent and is not attached
    // anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Any parent given here is used only to build layout params for the root. Attaching is done
    // separately below, so attachToParent true with a null parent fails at addView.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the first missing view can be reported below.
    int id;
    // A failed lookup breaks out of this labelled block, which skips the return, and id still
    // holds the id that could not be found.
    missingId: {
      id = R.id.fragment_container;
      FrameLayout fragmentContainer = ViewBindings.findChildViewById(rootView, id);
      if (fragmentContainer == null) {
        break missingId;
      }

      id = R.id.launch_network_status;
      TextView launchNetworkStatus = ViewBindings.findChildViewById(rootView, id);
      if (launchNetworkStatus == null) {
        break missingId;
      }

      id = R.id.launch_splash_logo;
      ImageView launchSplashLogo = ViewBindings.findChildViewById(rootView, id);
      if (launchSplashLogo == null) {
        break missingId;
      }

      id = R.id.launch_splash_overlay;
      FrameLayout launchSplashOverlay = ViewBindings.findChildViewById(rootView, id);
      if (launchSplashOverlay == null) {
        break missingId;
      }

      id = R.id.main_network_banner;
      TextView mainNetworkBanner = ViewBindings.findChildViewById(rootView, id);
      if (mainNetworkBanner == null) {
        break missingId;
      }

      // Reached only when every lookup has returned a view. The cast throws ClassCastException if
      // the layout root is not a FrameLayout.
      return new ActivityMainBinding((FrameLayout) rootView, fragmentContainer,
          launchNetworkStatus, launchSplashLogo, launchSplashOverlay, mainNetworkBanner);
    }
    // getResourceName turns the numeric id into its package:type/name form. For example, a missing
    // launch_network_status gives a message ending in id/launch_network_status.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
