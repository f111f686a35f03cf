/*
 * Binds the shortcut variant of the tool card: a FrameLayout root holding an icon image and a
 * title text, read from its own layout resource. The child ids match those of the plain tool card,
 * but the two bindings are separate types and cannot be swapped. Both inflate overloads end in
 * bind, which finds the icon, then the title, and throws naming the first missing one.
 */
package vn.talnevan.store.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import vn.talnevan.store.R;

public final class ItemToolCardShortcutBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView toolIcon;

  @NonNull
  public final TextView toolTitle;

  /**
   * Private: instances come only from bind, after both views were found.
   */
  private ItemToolCardShortcutBinding(@NonNull FrameLayout rootView, @NonNull ImageView toolIcon,
      @NonNull TextView toolTitle) {
    this.rootView = rootView;
    this.toolIcon = toolIcon;
    this.toolTitle = toolTitle;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemToolCardShortcutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemToolCardShortcutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The false flag returns the card root with the parent's layout params instead of the parent,
    // so bind receives the card.
    View root = inflater.inflate(R.layout.item_tool_card_shortcut, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemToolCardShortcutBinding bind(@NonNull View rootView) {
    // On a missing view, id holds the id that was not found for the error message.
    int id;
    // id tracks the current lookup, so a break leaves it on the view that was not found.
    missingId: {
      id = R.id.tool_icon;
      ImageView toolIcon = ViewBindings.findChildViewById(rootView, id);
      if (toolIcon == null) {
        break missingId;
      }

      id = R.id.tool_title;
      TextView toolTitle = ViewBindings.findChildViewById(rootView, id);
      if (toolTitle == null) {
        break missingId;
      }

      // Requires the shortcut layout's root to be a FrameLayout, or the cast throws
      // ClassCastException.
      return new ItemToolCardShortcutBinding((FrameLayout) rootView, toolIcon, toolTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
