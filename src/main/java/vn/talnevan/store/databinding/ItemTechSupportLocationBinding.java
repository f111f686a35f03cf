/*
 * Holds the views of one tech-support location row: label, address and kind-badge texts plus a
 * bare View used as a bottom divider, all under a LinearLayout root. bind resolves the four
 * children in a fixed order and throws on the first that is missing. Both inflate overloads funnel
 * into bind, so any binding a caller holds has all four views present.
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

public final class ItemTechSupportLocationBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView locationAddress;

  /**
   * Typed as plain View, so the lookup accepts whatever view class the layout uses here and
   * callers get only View methods.
   */
  @NonNull
  public final View locationBottomDivider;

  @NonNull
  public final TextView locationKindBadge;

  @NonNull
  public final TextView locationLabel;

  /**
   * Private: only bind constructs this, after every lookup has succeeded.
   */
  private ItemTechSupportLocationBinding(@NonNull LinearLayout rootView,
      @NonNull TextView locationAddress, @NonNull View locationBottomDivider,
      @NonNull TextView locationKindBadge, @NonNull TextView locationLabel) {
    this.rootView = rootView;
    this.locationAddress = locationAddress;
    this.locationBottomDivider = locationBottomDivider;
    this.locationKindBadge = locationKindBadge;
    this.locationLabel = locationLabel;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemTechSupportLocationBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemTechSupportLocationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Not attaching during inflate keeps the row as the returned view while still applying the
    // parent's layout params; attaching, if asked, is done next.
    View root = inflater.inflate(R.layout.item_tech_support_location, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemTechSupportLocationBinding bind(@NonNull View rootView) {
    // On a missing view, id holds the id that was not found for the error message.
    int id;
    // The first failed lookup breaks out with id still set to that view, so the error names
    // exactly one missing id even if several are absent.
    missingId: {
      id = R.id.location_address;
      TextView locationAddress = ViewBindings.findChildViewById(rootView, id);
      if (locationAddress == null) {
        break missingId;
      }

      id = R.id.location_bottom_divider;
      View locationBottomDivider = ViewBindings.findChildViewById(rootView, id);
      if (locationBottomDivider == null) {
        break missingId;
      }

      id = R.id.location_kind_badge;
      TextView locationKindBadge = ViewBindings.findChildViewById(rootView, id);
      if (locationKindBadge == null) {
        break missingId;
      }

      id = R.id.location_label;
      TextView locationLabel = ViewBindings.findChildViewById(rootView, id);
      if (locationLabel == null) {
        break missingId;
      }

      // Requires the layout root to be a LinearLayout, or the cast throws ClassCastException.
      return new ItemTechSupportLocationBinding((LinearLayout) rootView, locationAddress,
          locationBottomDivider, locationKindBadge, locationLabel);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
