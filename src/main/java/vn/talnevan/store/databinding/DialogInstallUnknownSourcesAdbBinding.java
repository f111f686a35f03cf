/*
 * Binds the dialog_install_unknown_sources_adb layout: a LinearLayout root holding three buttons
 * and two TextViews. The inflate overloads build the tree and delegate to bind. bind resolves each
 * child by id in a fixed order, and returns a binding only when all five exist. Otherwise it
 * throws NullPointerException naming the first absent id. The private constructor stores the views
 * in final fields, and nothing else is kept or changed afterwards.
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

public final class DialogInstallUnknownSourcesAdbBinding implements ViewBinding {
  /**
   * Private root reference, returned by getRoot already typed as LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button installAdbBtnClose;

  @NonNull
  public final Button installAdbBtnCopy;

  @NonNull
  public final Button installAdbBtnTryRoot;

  @NonNull
  public final TextView installAdbCommands;

  @NonNull
  public final TextView installAdbHeaderTitle;

  /**
   * Private, so bind is the only way in. The three Button parameters share a type, so their order
   * must match the call in bind exactly, or the fields would be silently swapped.
   */
  private DialogInstallUnknownSourcesAdbBinding(@NonNull LinearLayout rootView,
      @NonNull Button installAdbBtnClose, @NonNull Button installAdbBtnCopy,
      @NonNull Button installAdbBtnTryRoot, @NonNull TextView installAdbCommands,
      @NonNull TextView installAdbHeaderTitle) {
    this.rootView = rootView;
    this.installAdbBtnClose = installAdbBtnClose;
    this.installAdbBtnCopy = installAdbBtnCopy;
    this.installAdbBtnTryRoot = installAdbBtnTryRoot;
    this.installAdbCommands = installAdbCommands;
    this.installAdbHeaderTitle = installAdbHeaderTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogInstallUnknownSourcesAdbBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is passed and nothing is attached, so the root's layout params come from no
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogInstallUnknownSourcesAdbBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, if any, only provides layout params. The attach step below calls addView and
    // fails when attachToParent is true but parent is null.
    View root = inflater.inflate(R.layout.dialog_install_unknown_sources_adb, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogInstallUnknownSourcesAdbBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the first missing view can be reported below.
    int id;
    // A failed lookup jumps to the error path, skipping the rest. For example, if
    // install_adb_btn_copy is missing, install_adb_btn_try_root and the TextViews are never looked
    // up.
    missingId: {
      id = R.id.install_adb_btn_close;
      Button installAdbBtnClose = ViewBindings.findChildViewById(rootView, id);
      if (installAdbBtnClose == null) {
        break missingId;
      }

      id = R.id.install_adb_btn_copy;
      Button installAdbBtnCopy = ViewBindings.findChildViewById(rootView, id);
      if (installAdbBtnCopy == null) {
        break missingId;
      }

      id = R.id.install_adb_btn_try_root;
      Button installAdbBtnTryRoot = ViewBindings.findChildViewById(rootView, id);
      if (installAdbBtnTryRoot == null) {
        break missingId;
      }

      id = R.id.install_adb_commands;
      // The lookup's generic return is cast to TextView. A view of another class under this id
      // throws ClassCastException instead of the missing-view exception.
      TextView installAdbCommands = ViewBindings.findChildViewById(rootView, id);
      if (installAdbCommands == null) {
        break missingId;
      }

      id = R.id.install_adb_header_title;
      TextView installAdbHeaderTitle = ViewBindings.findChildViewById(rootView, id);
      if (installAdbHeaderTitle == null) {
        break missingId;
      }

      // Reached only after all five children were found. A root that is not a LinearLayout throws
      // ClassCastException here.
      return new DialogInstallUnknownSourcesAdbBinding((LinearLayout) rootView, installAdbBtnClose,
          installAdbBtnCopy, installAdbBtnTryRoot, installAdbCommands, installAdbHeaderTitle);
    }
    // getResourceName converts the numeric id into package:type/name, so the message names the
    // view, for example one ending in id/install_adb_commands.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
