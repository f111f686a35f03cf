/*
 * Wraps the item_activation_spinner_dropdown layout, whose root is a single TextView, and exposes
 * it both through getRoot and as text1. Its code matches ItemActivationSpinnerBinding except for
 * the layout it inflates.
 */
package vn.talnevan.store.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import vn.talnevan.store.R;

public final class ItemActivationSpinnerDropdownBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  @NonNull
  public final TextView text1;

  private ItemActivationSpinnerDropdownBinding(@NonNull TextView rootView,
      @NonNull TextView text1) {
    this.rootView = rootView;
    this.text1 = text1;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemActivationSpinnerDropdownBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemActivationSpinnerDropdownBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false keeps the TextView itself as the returned view, which bind needs to cast.
    // parent only supplies LayoutParams, and attachToParent set to true needs a non-null parent.
    View root = inflater.inflate(R.layout.item_activation_spinner_dropdown, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemActivationSpinnerDropdownBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The same object as the root; a root that is not a TextView throws ClassCastException.
    TextView text1 = (TextView) rootView;

    return new ItemActivationSpinnerDropdownBinding((TextView) rootView, text1);
  }
}
