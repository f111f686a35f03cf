/*
 * Binds the activity_store_search layout, whose LinearLayout root holds a button, an empty-state
 * TextView, an EditText, a ProgressBar and a RecyclerView. Both inflate overloads inflate the
 * layout and delegate to bind. bind resolves each child by id in a fixed order and returns a
 * binding only when all five exist. Otherwise it reports the first absent id through a
 * NullPointerException. The fields are final and set once by the private constructor.
 */
package vn.talnevan.store.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import vn.talnevan.store.R;

public final class ActivityStoreSearchBinding implements ViewBinding {
  /**
   * Private and typed as LinearLayout, so getRoot returns the root without the caller needing a
   * cast.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button searchButton;

  @NonNull
  public final TextView searchEmptyMessage;

  @NonNull
  public final EditText searchInput;

  @NonNull
  public final ProgressBar searchProgress;

  @NonNull
  public final RecyclerView searchResults;

  /**
   * Private; bind is the only caller, and it supplies every argument only after a successful
   * lookup.
   */
  private ActivityStoreSearchBinding(@NonNull LinearLayout rootView, @NonNull Button searchButton,
      @NonNull TextView searchEmptyMessage, @NonNull EditText searchInput,
      @NonNull ProgressBar searchProgress, @NonNull RecyclerView searchResults) {
    this.rootView = rootView;
    this.searchButton = searchButton;
    this.searchEmptyMessage = searchEmptyMessage;
    this.searchInput = searchInput;
    this.searchProgress = searchProgress;
    this.searchResults = searchResults;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityStoreSearchBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attachment, so the root's layout params come from no parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityStoreSearchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false is always passed to the inflater. Attachment is decided by the flag below, which needs
    // a non-null parent when true.
    View root = inflater.inflate(R.layout.activity_store_search, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityStoreSearchBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the first missing view can be reported below.
    int id;
    // Lookups stop at the first failure; for example, if search_input is absent, search_progress
    // and search_results are never checked.
    missingId: {
      id = R.id.search_button;
      Button searchButton = ViewBindings.findChildViewById(rootView, id);
      if (searchButton == null) {
        break missingId;
      }

      id = R.id.search_empty_message;
      TextView searchEmptyMessage = ViewBindings.findChildViewById(rootView, id);
      if (searchEmptyMessage == null) {
        break missingId;
      }

      id = R.id.search_input;
      EditText searchInput = ViewBindings.findChildViewById(rootView, id);
      if (searchInput == null) {
        break missingId;
      }

      id = R.id.search_progress;
      ProgressBar searchProgress = ViewBindings.findChildViewById(rootView, id);
      if (searchProgress == null) {
        break missingId;
      }

      id = R.id.search_results;
      // findChildViewById returns whatever type the variable expects. A view of a different class
      // under this id throws ClassCastException on assignment, not the missing-view exception.
      RecyclerView searchResults = ViewBindings.findChildViewById(rootView, id);
      if (searchResults == null) {
        break missingId;
      }

      // Reached only after all five children were found. A root that is not a LinearLayout throws
      // ClassCastException at the cast.
      return new ActivityStoreSearchBinding((LinearLayout) rootView, searchButton,
          searchEmptyMessage, searchInput, searchProgress, searchResults);
    }
    // Turns the numeric id left by the failed lookup into a readable package:id/name string for
    // the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
