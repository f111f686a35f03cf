/*
 * Binds the fragment_permissions layout: a LinearLayout root, a RecyclerView, and an included
 * section whose own views are bound by a nested IncludeInstallUnknownSourcesActionsBinding. bind
 * finds the include's root view by id, passes it to that binding's bind, then finds the list. The
 * outer binding is built only when both steps succeed.
 */
package vn.talnevan.store.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import vn.talnevan.store.R;

public final class FragmentPermissionsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Holds a nested binding rather than a View, so callers reach the included buttons and message
   * through this field, e.g. permissionsInstallStoreSection.installPermBtnLater.
   */
  @NonNull
  public final IncludeInstallUnknownSourcesActionsBinding permissionsInstallStoreSection;

  @NonNull
  public final RecyclerView permissionsList;

  private FragmentPermissionsBinding(@NonNull LinearLayout rootView,
      @NonNull IncludeInstallUnknownSourcesActionsBinding permissionsInstallStoreSection,
      @NonNull RecyclerView permissionsList) {
    this.rootView = rootView;
    this.permissionsInstallStoreSection = permissionsInstallStoreSection;
    this.permissionsList = permissionsList;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentPermissionsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentPermissionsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_permissions, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentPermissionsBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.permissions_install_store_section;
      // Looked up as a plain View because the nested binding, not this one, knows the include's
      // root type and children.
      View permissionsInstallStoreSection = ViewBindings.findChildViewById(rootView, id);
      if (permissionsInstallStoreSection == null) {
        break missingId;
      }
      // The nested bind can throw its own NullPointerException naming a child inside the include.
      // That happens before permissions_list is checked, so if both are missing, the include's
      // error is the one seen.
      IncludeInstallUnknownSourcesActionsBinding binding_permissionsInstallStoreSection = IncludeInstallUnknownSourcesActionsBinding.bind(permissionsInstallStoreSection);

      id = R.id.permissions_list;
      RecyclerView permissionsList = ViewBindings.findChildViewById(rootView, id);
      if (permissionsList == null) {
        break missingId;
      }

      return new FragmentPermissionsBinding((LinearLayout) rootView,
          binding_permissionsInstallStoreSection, permissionsList);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
