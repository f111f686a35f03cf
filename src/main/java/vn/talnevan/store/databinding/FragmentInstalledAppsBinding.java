/*
 * Binds the fragment_installed_apps layout, a LinearLayout root holding one RecyclerView, so
 * callers get the list as a typed field. The inflate overloads inflate the layout and pass its
 * root to bind, which looks up the RecyclerView and either returns a binding or throws an
 * exception naming the missing id.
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

public final class FragmentInstalledAppsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RecyclerView installedAppsList;

  private FragmentInstalledAppsBinding(@NonNull LinearLayout rootView,
      @NonNull RecyclerView installedAppsList) {
    this.rootView = rootView;
    this.installedAppsList = installedAppsList;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentInstalledAppsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentInstalledAppsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated with attachToRoot false, so the returned view is the layout root, not parent. When
    // parent is non-null it only supplies LayoutParams, and attachToParent set to true needs a
    // non-null parent for addView.
    View root = inflater.inflate(R.layout.fragment_installed_apps, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentInstalledAppsBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.installed_apps_list;
      // Searched among the root's descendants only; with a single lookup, any failure reports
      // installed_apps_list.
      RecyclerView installedAppsList = ViewBindings.findChildViewById(rootView, id);
      if (installedAppsList == null) {
        break missingId;
      }

      return new FragmentInstalledAppsBinding((LinearLayout) rootView, installedAppsList);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
