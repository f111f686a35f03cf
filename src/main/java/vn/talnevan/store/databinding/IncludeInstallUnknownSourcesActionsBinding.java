/*
 * Binds the include_install_unknown_sources_actions layout, a LinearLayout root with three Buttons
 * and a TextView. It can be inflated on its own through inflate, or bound through bind from an
 * include root that is already inflated, as FragmentPermissionsBinding does. bind looks up the
 * four views by id in a fixed order and builds the binding only when all are found; otherwise it
 * throws a NullPointerException naming the first missing id.
 */
package vn.talnevan.store.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import vn.talnevan.store.R;

public final class IncludeInstallUnknownSourcesActionsBinding implements ViewBinding {
  /**
   * The view bind received, cast to LinearLayout. When bound from FragmentPermissionsBinding, this
   * is the view found there under permissions_install_store_section.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button installPermBtnAdb;

  @NonNull
  public final Button installPermBtnLater;

  @NonNull
  public final Button installPermBtnOpenSettings;

  @NonNull
  public final TextView installPermMessage;

  private IncludeInstallUnknownSourcesActionsBinding(@NonNull LinearLayout rootView,
      @NonNull Button installPermBtnAdb, @NonNull Button installPermBtnLater,
      @NonNull Button installPermBtnOpenSettings, @NonNull TextView installPermMessage) {
    this.rootView = rootView;
    this.installPermBtnAdb = installPermBtnAdb;
    this.installPermBtnLater = installPermBtnLater;
    this.installPermBtnOpenSettings = installPermBtnOpenSettings;
    this.installPermMessage = installPermMessage;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static IncludeInstallUnknownSourcesActionsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static IncludeInstallUnknownSourcesActionsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false, so the returned view is the layout's own root; attaching is done
    // below, and attachToParent set to true needs a non-null parent.
    View root = inflater.inflate(R.layout.include_install_unknown_sources_actions, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static IncludeInstallUnknownSourcesActionsBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      // Order matters only for the error: if both install_perm_btn_adb and install_perm_message
      // are missing, id stops at install_perm_btn_adb and that name is reported.
      id = R.id.install_perm_btn_adb;
      Button installPermBtnAdb = ViewBindings.findChildViewById(rootView, id);
      if (installPermBtnAdb == null) {
        break missingId;
      }

      id = R.id.install_perm_btn_later;
      Button installPermBtnLater = ViewBindings.findChildViewById(rootView, id);
      if (installPermBtnLater == null) {
        break missingId;
      }

      id = R.id.install_perm_btn_open_settings;
      Button installPermBtnOpenSettings = ViewBindings.findChildViewById(rootView, id);
      if (installPermBtnOpenSettings == null) {
        break missingId;
      }

      id = R.id.install_perm_message;
      TextView installPermMessage = ViewBindings.findChildViewById(rootView, id);
      if (installPermMessage == null) {
        break missingId;
      }

      // Reached only when all four lookups have succeeded; a root that is not a LinearLayout
      // throws ClassCastException here.
      return new IncludeInstallUnknownSourcesActionsBinding((LinearLayout) rootView,
          installPermBtnAdb, installPermBtnLater, installPermBtnOpenSettings, installPermMessage);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
