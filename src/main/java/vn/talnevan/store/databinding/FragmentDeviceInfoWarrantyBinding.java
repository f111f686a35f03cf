/*
 * Holds typed references to fourteen views of the fragment_device_info_warranty layout: seven
 * TextViews, two nested LinearLayouts, two Buttons, a ProgressBar, an ImageView and a ScrollView,
 * all under a LinearLayout root. Either inflate overload inflates the layout and hands its root to
 * bind. bind looks up each view by id under that root in a fixed order and builds the binding only
 * once every lookup succeeds. The constructor is private and called only from bind, so every
 * public field of an existing instance is non-null. Callers then reach views through the fields
 * and reach the whole tree through getRoot.
 */
package vn.talnevan.store.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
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

public final class FragmentDeviceInfoWarrantyBinding implements ViewBinding {
  /**
   * getRoot is the only accessor for this root. It is the view bind received, cast to
   * LinearLayout, so a layout whose root is another type fails with ClassCastException in bind.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout infoWarrantyActivationBlock;

  @NonNull
  public final TextView infoWarrantyActivationUrlText;

  @NonNull
  public final Button infoWarrantyBtnActivated;

  @NonNull
  public final Button infoWarrantyBtnWeb;

  @NonNull
  public final TextView infoWarrantyError;

  @NonNull
  public final ProgressBar infoWarrantyProgress;

  @NonNull
  public final ImageView infoWarrantyQr;

  @NonNull
  public final LinearLayout infoWarrantyResultBlock;

  @NonNull
  public final TextView infoWarrantyResultText;

  @NonNull
  public final ScrollView infoWarrantyScroll;

  @NonNull
  public final TextView infoWarrantyValueAndroid;

  @NonNull
  public final TextView infoWarrantyValueBuildNumber;

  @NonNull
  public final TextView infoWarrantyValueDevice;

  @NonNull
  public final TextView infoWarrantyValueKernel;

  /**
   * Reached only from bind, after every lookup has succeeded; it stores the references and does no
   * checking of its own.
   */
  private FragmentDeviceInfoWarrantyBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout infoWarrantyActivationBlock,
      @NonNull TextView infoWarrantyActivationUrlText, @NonNull Button infoWarrantyBtnActivated,
      @NonNull Button infoWarrantyBtnWeb, @NonNull TextView infoWarrantyError,
      @NonNull ProgressBar infoWarrantyProgress, @NonNull ImageView infoWarrantyQr,
      @NonNull LinearLayout infoWarrantyResultBlock, @NonNull TextView infoWarrantyResultText,
      @NonNull ScrollView infoWarrantyScroll, @NonNull TextView infoWarrantyValueAndroid,
      @NonNull TextView infoWarrantyValueBuildNumber, @NonNull TextView infoWarrantyValueDevice,
      @NonNull TextView infoWarrantyValueKernel) {
    this.rootView = rootView;
    this.infoWarrantyActivationBlock = infoWarrantyActivationBlock;
    this.infoWarrantyActivationUrlText = infoWarrantyActivationUrlText;
    this.infoWarrantyBtnActivated = infoWarrantyBtnActivated;
    this.infoWarrantyBtnWeb = infoWarrantyBtnWeb;
    this.infoWarrantyError = infoWarrantyError;
    this.infoWarrantyProgress = infoWarrantyProgress;
    this.infoWarrantyQr = infoWarrantyQr;
    this.infoWarrantyResultBlock = infoWarrantyResultBlock;
    this.infoWarrantyResultText = infoWarrantyResultText;
    this.infoWarrantyScroll = infoWarrantyScroll;
    this.infoWarrantyValueAndroid = infoWarrantyValueAndroid;
    this.infoWarrantyValueBuildNumber = infoWarrantyValueBuildNumber;
    this.infoWarrantyValueDevice = infoWarrantyValueDevice;
    this.infoWarrantyValueKernel = infoWarrantyValueKernel;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentDeviceInfoWarrantyBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the root's layout_ attributes get no LayoutParams from a
    // container and the root is not attached; the caller must add it where needed.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentDeviceInfoWarrantyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here. The parent, when given, only supplies LayoutParams for
    // the root, and attaching is done by hand below, so bind always receives the layout's own root
    // rather than the parent.
    View root = inflater.inflate(R.layout.fragment_device_info_warranty, parent, false);
    // attachToParent set to true needs a non-null parent, since addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any attach, so a missing view throws only after the root has already been
    // added to parent.
    return bind(root);
  }

  @NonNull
  public static FragmentDeviceInfoWarrantyBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // Lookups run in this fixed order, and id always holds the last id tried, so a null result
    // leaves id on that view. For example, a missing info_warranty_qr stops the block after six
    // successful lookups, and the later ids are never checked.
    missingId: {
      id = R.id.info_warranty_activation_block;
      // findChildViewById searches the root's descendants, not the root itself, so each of these
      // ids must belong to a child view.
      LinearLayout infoWarrantyActivationBlock = ViewBindings.findChildViewById(rootView, id);
      if (infoWarrantyActivationBlock == null) {
        break missingId;
      }

      id = R.id.info_warranty_activation_url_text;
      TextView infoWarrantyActivationUrlText = ViewBindings.findChildViewById(rootView, id);
      if (infoWarrantyActivationUrlText == null) {
        break missingId;
      }

      id = R.id.info_warranty_btn_activated;
      Button infoWarrantyBtnActivated = ViewBindings.findChildViewById(rootView, id);
      if (infoWarrantyBtnActivated == null) {
        break missingId;
      }

      id = R.id.info_warranty_btn_web;
      Button infoWarrantyBtnWeb = ViewBindings.findChildViewById(rootView, id);
      if (infoWarrantyBtnWeb == null) {
        break missingId;
      }

      id = R.id.info_warranty_error;
      TextView infoWarrantyError = ViewBindings.findChildViewById(rootView, id);
      if (infoWarrantyError == null) {
        break missingId;
      }

      id = R.id.info_warranty_progress;
      ProgressBar infoWarrantyProgress = ViewBindings.findChildViewById(rootView, id);
      if (infoWarrantyProgress == null) {
        break missingId;
      }

      id = R.id.info_warranty_qr;
      ImageView infoWarrantyQr = ViewBindings.findChildViewById(rootView, id);
      if (infoWarrantyQr == null) {
        break missingId;
      }

      id = R.id.info_warranty_result_block;
      LinearLayout infoWarrantyResultBlock = ViewBindings.findChildViewById(rootView, id);
      if (infoWarrantyResultBlock == null) {
        break missingId;
      }

      id = R.id.info_warranty_result_text;
      TextView infoWarrantyResultText = ViewBindings.findChildViewById(rootView, id);
      if (infoWarrantyResultText == null) {
        break missingId;
      }

      id = R.id.info_warranty_scroll;
      ScrollView infoWarrantyScroll = ViewBindings.findChildViewById(rootView, id);
      if (infoWarrantyScroll == null) {
        break missingId;
      }

      id = R.id.info_warranty_value_android;
      TextView infoWarrantyValueAndroid = ViewBindings.findChildViewById(rootView, id);
      if (infoWarrantyValueAndroid == null) {
        break missingId;
      }

      id = R.id.info_warranty_value_build_number;
      TextView infoWarrantyValueBuildNumber = ViewBindings.findChildViewById(rootView, id);
      if (infoWarrantyValueBuildNumber == null) {
        break missingId;
      }

      id = R.id.info_warranty_value_device;
      TextView infoWarrantyValueDevice = ViewBindings.findChildViewById(rootView, id);
      if (infoWarrantyValueDevice == null) {
        break missingId;
      }

      id = R.id.info_warranty_value_kernel;
      TextView infoWarrantyValueKernel = ViewBindings.findChildViewById(rootView, id);
      if (infoWarrantyValueKernel == null) {
        break missingId;
      }

      // All fourteen lookups have succeeded here; the cast of rootView throws ClassCastException
      // if the layout root is not a LinearLayout.
      return new FragmentDeviceInfoWarrantyBinding((LinearLayout) rootView,
          infoWarrantyActivationBlock, infoWarrantyActivationUrlText, infoWarrantyBtnActivated,
          infoWarrantyBtnWeb, infoWarrantyError, infoWarrantyProgress, infoWarrantyQr,
          infoWarrantyResultBlock, infoWarrantyResultText, infoWarrantyScroll,
          infoWarrantyValueAndroid, infoWarrantyValueBuildNumber, infoWarrantyValueDevice,
          infoWarrantyValueKernel);
    }
    // Turns the stored int id into its full resource name, of the form package:type/entry, so the
    // exception names the missing view; getResourceName itself throws Resources.NotFoundException
    // for an id it cannot resolve.
    String missingId = rootView.getResources().getResourceName(id);
    // A missing view surfaces as a NullPointerException rather than as a null field, so callers
    // never hold a partly bound instance.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
