/*
 * Binds the dialog_install_unknown_sources layout: a LinearLayout root with a title TextView and a
 * subtitle TextView. Both inflate overloads end in bind. bind finds the two children by id and
 * throws NullPointerException, naming the first one absent, instead of returning a partial
 * binding.
 */
package vn.talnevan.store.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import vn.talnevan.store.R;

public final class DialogInstallUnknownSourcesBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView installPermSubtitle;

  @NonNull
  public final TextView installPermTitle;

  /**
   * Both TextView parameters share a type, so the argument order in bind must stay subtitle first,
   * then title, or the two fields would be swapped.
   */
  private DialogInstallUnknownSourcesBinding(@NonNull LinearLayout rootView,
      @NonNull TextView installPermSubtitle, @NonNull TextView installPermTitle) {
    this.rootView = rootView;
    this.installPermSubtitle = installPermSubtitle;
    this.installPermTitle = installPermTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogInstallUnknownSourcesBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attachment.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogInstallUnknownSourcesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Any given parent only shapes layout params. Attaching below needs a non-null parent when
    // attachToParent is true.
    View root = inflater.inflate(R.layout.dialog_install_unknown_sources, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogInstallUnknownSourcesBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the first missing view can be reported below.
    int id;
    // The subtitle is checked before the title, so if both are absent only install_perm_subtitle
    // is named.
    missingId: {
      id = R.id.install_perm_subtitle;
      TextView installPermSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (installPermSubtitle == null) {
        break missingId;
      }

      id = R.id.install_perm_title;
      TextView installPermTitle = ViewBindings.findChildViewById(rootView, id);
      if (installPermTitle == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the layout root is not a LinearLayout.
      return new DialogInstallUnknownSourcesBinding((LinearLayout) rootView, installPermSubtitle,
          installPermTitle);
    }
    // Turns the failing numeric id into a package:id/name string for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
