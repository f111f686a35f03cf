/*
 * Binds one row of an app-permission list: a LinearLayout root holding an icon, a name text, a
 * permissions text, a settings button and an inner content layout. Both inflate overloads feed
 * into bind, which looks up the five children in a fixed order and throws on the first one
 * missing, naming it. Callers then use the final fields directly; the binding does no further
 * lookups after construction.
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

public final class ItemPermissionAppBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView permAppIcon;

  @NonNull
  public final TextView permAppName;

  @NonNull
  public final TextView permAppPermissions;

  @NonNull
  public final Button permBtnSettings;

  @NonNull
  public final LinearLayout permItemContent;

  /**
   * Refers to the same LinearLayout as rootView, taken by casting the root instead of by id.
   */
  @NonNull
  public final LinearLayout permItemRoot;

  /**
   * Private, so a binding can only be built by bind once all children were found.
   */
  private ItemPermissionAppBinding(@NonNull LinearLayout rootView, @NonNull ImageView permAppIcon,
      @NonNull TextView permAppName, @NonNull TextView permAppPermissions,
      @NonNull Button permBtnSettings, @NonNull LinearLayout permItemContent,
      @NonNull LinearLayout permItemRoot) {
    this.rootView = rootView;
    this.permAppIcon = permAppIcon;
    this.permAppName = permAppName;
    this.permAppPermissions = permAppPermissions;
    this.permBtnSettings = permBtnSettings;
    this.permItemContent = permItemContent;
    this.permItemRoot = permItemRoot;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemPermissionAppBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemPermissionAppBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The false flag keeps the inflater from attaching, so the returned view is the row root with
    // parent-derived layout params, not the parent.
    View root = inflater.inflate(R.layout.item_permission_app, parent, false);
    if (attachToParent) {
      // Needs a non-null parent whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemPermissionAppBinding bind(@NonNull View rootView) {
    // On a missing view, id holds the id that was not found for the error message.
    int id;
    // id is reassigned before each lookup, so a break leaves it on the view that failed; if
    // perm_btn_settings is absent, the icon, name and permissions were found and perm_item_content
    // is never searched.
    missingId: {
      id = R.id.perm_app_icon;
      ImageView permAppIcon = ViewBindings.findChildViewById(rootView, id);
      if (permAppIcon == null) {
        break missingId;
      }

      id = R.id.perm_app_name;
      TextView permAppName = ViewBindings.findChildViewById(rootView, id);
      if (permAppName == null) {
        break missingId;
      }

      id = R.id.perm_app_permissions;
      TextView permAppPermissions = ViewBindings.findChildViewById(rootView, id);
      if (permAppPermissions == null) {
        break missingId;
      }

      id = R.id.perm_btn_settings;
      Button permBtnSettings = ViewBindings.findChildViewById(rootView, id);
      if (permBtnSettings == null) {
        break missingId;
      }

      id = R.id.perm_item_content;
      LinearLayout permItemContent = ViewBindings.findChildViewById(rootView, id);
      if (permItemContent == null) {
        break missingId;
      }

      LinearLayout permItemRoot = (LinearLayout) rootView;

      return new ItemPermissionAppBinding((LinearLayout) rootView, permAppIcon, permAppName,
          permAppPermissions, permBtnSettings, permItemContent, permItemRoot);
    }
    // The readable resource name makes the thrown message identify which layout id is missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
