/*
 * Binds one installed-app list row: a LinearLayout root with an icon, name and package texts, an
 * uninstall button and an inner content layout. Inflation always passes through bind, which
 * resolves the five child views in a fixed order. It stops at the first one that is absent and
 * throws with that view's resource name. The resulting holder keeps each view in a final field, so
 * a row's views are looked up once and reused for as long as the binding is kept.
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

public final class ItemInstalledAppBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView itemAppIcon;

  @NonNull
  public final TextView itemAppName;

  @NonNull
  public final TextView itemAppPackage;

  @NonNull
  public final Button itemBtnUninstall;

  @NonNull
  public final LinearLayout itemInstalledContent;

  /**
   * Same object as rootView; bind fills it by casting the root, not by an id lookup.
   */
  @NonNull
  public final LinearLayout itemInstalledRoot;

  /**
   * Private: instances exist only after bind has found every required view.
   */
  private ItemInstalledAppBinding(@NonNull LinearLayout rootView, @NonNull ImageView itemAppIcon,
      @NonNull TextView itemAppName, @NonNull TextView itemAppPackage,
      @NonNull Button itemBtnUninstall, @NonNull LinearLayout itemInstalledContent,
      @NonNull LinearLayout itemInstalledRoot) {
    this.rootView = rootView;
    this.itemAppIcon = itemAppIcon;
    this.itemAppName = itemAppName;
    this.itemAppPackage = itemAppPackage;
    this.itemBtnUninstall = itemBtnUninstall;
    this.itemInstalledContent = itemInstalledContent;
    this.itemInstalledRoot = itemInstalledRoot;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemInstalledAppBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemInstalledAppBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent without attaching gives the row the parent's layout params but
    // returns the row itself, so bind receives the row root.
    View root = inflater.inflate(R.layout.item_installed_app, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemInstalledAppBinding bind(@NonNull View rootView) {
    // On a missing view, id holds the id that was not found for the error message.
    int id;
    // Each lookup sets id before searching, so leaving the block early leaves id on the first
    // missing view; for example, if the name text is absent, id is item_app_name and later views
    // are never checked.
    missingId: {
      id = R.id.item_app_icon;
      ImageView itemAppIcon = ViewBindings.findChildViewById(rootView, id);
      if (itemAppIcon == null) {
        break missingId;
      }

      id = R.id.item_app_name;
      TextView itemAppName = ViewBindings.findChildViewById(rootView, id);
      if (itemAppName == null) {
        break missingId;
      }

      id = R.id.item_app_package;
      TextView itemAppPackage = ViewBindings.findChildViewById(rootView, id);
      if (itemAppPackage == null) {
        break missingId;
      }

      id = R.id.item_btn_uninstall;
      Button itemBtnUninstall = ViewBindings.findChildViewById(rootView, id);
      if (itemBtnUninstall == null) {
        break missingId;
      }

      id = R.id.item_installed_content;
      LinearLayout itemInstalledContent = ViewBindings.findChildViewById(rootView, id);
      if (itemInstalledContent == null) {
        break missingId;
      }

      LinearLayout itemInstalledRoot = (LinearLayout) rootView;

      return new ItemInstalledAppBinding((LinearLayout) rootView, itemAppIcon, itemAppName,
          itemAppPackage, itemBtnUninstall, itemInstalledContent, itemInstalledRoot);
    }
    // getResourceName turns the numeric id into a readable resource name for the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
