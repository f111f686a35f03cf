/*
 * Binds the item_app_card layout, a FrameLayout root holding two ImageViews and two TextViews. The
 * inflate overloads inflate the layout and pass its root to bind. bind finds the four children by
 * id in a fixed order and builds the binding only when every one is present; the first missing id
 * is reported through a NullPointerException.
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

public final class ItemAppCardBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView cardCover;

  @NonNull
  public final ImageView cardIcon;

  @NonNull
  public final TextView cardSubtitle;

  @NonNull
  public final TextView cardTitle;

  private ItemAppCardBinding(@NonNull FrameLayout rootView, @NonNull ImageView cardCover,
      @NonNull ImageView cardIcon, @NonNull TextView cardSubtitle, @NonNull TextView cardTitle) {
    this.rootView = rootView;
    this.cardCover = cardCover;
    this.cardIcon = cardIcon;
    this.cardSubtitle = cardSubtitle;
    this.cardTitle = cardTitle;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemAppCardBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemAppCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The returned view is the FrameLayout root, since attachToRoot is false. Passing a parent
    // without attaching still lets the root's layout_ attributes take effect, and attachToParent
    // set to true needs a non-null parent.
    View root = inflater.inflate(R.layout.item_app_card, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemAppCardBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      // Each lookup searches only the root's descendants. For example, with card_title missing,
      // three lookups succeed, id is left on card_title, and its resource name goes into the
      // exception.
      id = R.id.card_cover;
      ImageView cardCover = ViewBindings.findChildViewById(rootView, id);
      if (cardCover == null) {
        break missingId;
      }

      id = R.id.card_icon;
      ImageView cardIcon = ViewBindings.findChildViewById(rootView, id);
      if (cardIcon == null) {
        break missingId;
      }

      id = R.id.card_subtitle;
      TextView cardSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (cardSubtitle == null) {
        break missingId;
      }

      id = R.id.card_title;
      TextView cardTitle = ViewBindings.findChildViewById(rootView, id);
      if (cardTitle == null) {
        break missingId;
      }

      // The root cast requires the layout root to be a FrameLayout; otherwise ClassCastException
      // is thrown.
      return new ItemAppCardBinding((FrameLayout) rootView, cardCover, cardIcon, cardSubtitle,
          cardTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
