/*
 * Binds the item_background_app layout: a LinearLayout root with an ImageView, two TextViews, two
 * Buttons and an inner LinearLayout, with the root also exposed as bgItemRoot. bind looks up the
 * six children by id in a fixed order. When all are found, it builds the binding with the root in
 * both rootView and bgItemRoot. A missing child ends the lookups and is reported by resource name
 * in a NullPointerException.
 */
package vn.talnevan.store.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import vn.talnevan.store.R;

public final class ItemBackgroundAppBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView bgAppIcon;

  @NonNull
  public final TextView bgAppName;

  @NonNull
  public final TextView bgAppPackage;

  @NonNull
  public final Button bgBtnKill;

  @NonNull
  public final Button bgBtnSettings;

  /**
   * Found by id below the root, so it is a different view from bgItemRoot.
   */
  @NonNull
  public final LinearLayout bgItemContent;

  /**
   * The same object as the private rootView; getRoot and this field return the identical
   * LinearLayout.
   */
  @NonNull
  public final LinearLayout bgItemRoot;

  private ItemBackgroundAppBinding(@NonNull LinearLayout rootView, @NonNull ImageView bgAppIcon,
      @NonNull TextView bgAppName, @NonNull TextView bgAppPackage, @NonNull Button bgBtnKill,
      @NonNull Button bgBtnSettings, @NonNull LinearLayout bgItemContent,
      @NonNull LinearLayout bgItemRoot) {
    this.rootView = rootView;
    this.bgAppIcon = bgAppIcon;
    this.bgAppName = bgAppName;
    this.bgAppPackage = bgAppPackage;
    this.bgBtnKill = bgBtnKill;
    this.bgBtnSettings = bgBtnSettings;
    this.bgItemContent = bgItemContent;
    this.bgItemRoot = bgItemRoot;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemBackgroundAppBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemBackgroundAppBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false returns the layout root, which bind needs for the bgItemRoot cast. parent
    // only supplies LayoutParams, and attachToParent set to true needs a non-null parent.
    View root = inflater.inflate(R.layout.item_background_app, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemBackgroundAppBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      // The six children are checked in this order; with bg_btn_kill missing, three lookups
      // succeed and id stays on bg_btn_kill.
      id = R.id.bg_app_icon;
      ImageView bgAppIcon = ViewBindings.findChildViewById(rootView, id);
      if (bgAppIcon == null) {
        break missingId;
      }

      id = R.id.bg_app_name;
      TextView bgAppName = ViewBindings.findChildViewById(rootView, id);
      if (bgAppName == null) {
        break missingId;
      }

      id = R.id.bg_app_package;
      TextView bgAppPackage = ViewBindings.findChildViewById(rootView, id);
      if (bgAppPackage == null) {
        break missingId;
      }

      id = R.id.bg_btn_kill;
      Button bgBtnKill = ViewBindings.findChildViewById(rootView, id);
      if (bgBtnKill == null) {
        break missingId;
      }

      id = R.id.bg_btn_settings;
      Button bgBtnSettings = ViewBindings.findChildViewById(rootView, id);
      if (bgBtnSettings == null) {
        break missingId;
      }

      id = R.id.bg_item_content;
      LinearLayout bgItemContent = ViewBindings.findChildViewById(rootView, id);
      if (bgItemContent == null) {
        break missingId;
      }

      // Not looked up by id, because findChildViewById searches only below the root. The root
      // itself is cast instead, and a root that is not a LinearLayout throws ClassCastException.
      LinearLayout bgItemRoot = (LinearLayout) rootView;

      return new ItemBackgroundAppBinding((LinearLayout) rootView, bgAppIcon, bgAppName,
          bgAppPackage, bgBtnKill, bgBtnSettings, bgItemContent, bgItemRoot);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
