/*
 * Turns the dialog_store_popup layout into an object that holds typed references to its ten named
 * views. The inflate methods build the view tree through a LayoutInflater and hand its root to
 * bind. bind looks each id up once, stops at the first one that is absent, and otherwise passes
 * all the views to the private constructor. Callers keep the returned binding and reach the views
 * through its final fields, with getRoot supplying the LinearLayout to show in a dialog or add to
 * a parent.
 */
package vn.talnevan.store.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import vn.talnevan.store.R;

/**
 * View binding for the {@code dialog_store_popup.xml} layout.
 */
public final class DialogStorePopupBinding implements ViewBinding {

    /**
     * Layout root; bind casts the view it receives to LinearLayout, so a root of any other type
     * fails there with a ClassCastException.
     */
    @NonNull
    private final LinearLayout rootView;

    /**
     * Each field is set once in the constructor and never reassigned, so it keeps pointing at a
     * view of the tree that bind was given for as long as this binding lives.
     */
    @NonNull public final ImageView popupAppIcon;
    @NonNull public final TextView popupAppName;
    @NonNull public final Button popupBtnClose;
    @NonNull public final Button popupBtnInstallBar;
    @NonNull public final FrameLayout popupButtonBar;
    @NonNull public final ConstraintLayout popupHero;
    @NonNull public final ImageView popupImage;
    @NonNull public final TextView popupMessage;
    @NonNull public final LinearLayout popupPromoRow;
    @NonNull public final TextView popupTitle;

    /**
     * Private so that instances come only from bind, after every view has been found non-null.
     */
    private DialogStorePopupBinding(@NonNull LinearLayout rootView,
                                    @NonNull ImageView popupAppIcon,
                                    @NonNull TextView popupAppName,
                                    @NonNull Button popupBtnClose,
                                    @NonNull Button popupBtnInstallBar,
                                    @NonNull FrameLayout popupButtonBar,
                                    @NonNull ConstraintLayout popupHero,
                                    @NonNull ImageView popupImage,
                                    @NonNull TextView popupMessage,
                                    @NonNull LinearLayout popupPromoRow,
                                    @NonNull TextView popupTitle) {
        this.rootView = rootView;
        this.popupAppIcon = popupAppIcon;
        this.popupAppName = popupAppName;
        this.popupBtnClose = popupBtnClose;
        this.popupBtnInstallBar = popupBtnInstallBar;
        this.popupButtonBar = popupButtonBar;
        this.popupHero = popupHero;
        this.popupImage = popupImage;
        this.popupMessage = popupMessage;
        this.popupPromoRow = popupPromoRow;
        this.popupTitle = popupTitle;
    }

    /**
     * Returns the same LinearLayout that was given to bind, which is the object to show or add to
     * a container.
     */
    @NonNull
    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Builds a detached tree: no parent supplies layout params and nothing is attached.
     */
    @NonNull
    public static DialogStorePopupBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static DialogStorePopupBinding inflate(@NonNull LayoutInflater inflater,
                                                  @Nullable ViewGroup parent,
                                                  boolean attachToParent) {
        // Inflating with attachToParent false makes LayoutInflater return the new root rather than
        // the parent, which bind needs; passing parent still lets the root's layout params be
        // built for that container.
        View root = inflater.inflate(R.layout.dialog_store_popup, parent, false);
        // Attaching is done by hand afterwards, so passing true requires a non-null parent.
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    @NonNull
    public static DialogStorePopupBinding bind(@NonNull View view) {
        // Each lookup records its id so the error below can name the missing view.
        int id;
        // Any failed lookup jumps straight from this labelled block to the throw below, while id
        // still holds the id that was being searched.
        missingId: {
            // Lookups run in alphabetical id order, so when several views are missing only the
            // first in that order is reported.
            id = R.id.popup_app_icon;
            final ImageView popupAppIcon = ViewBindings.findChildViewById(view, id);
            if (popupAppIcon == null) break missingId;

            id = R.id.popup_app_name;
            final TextView popupAppName = ViewBindings.findChildViewById(view, id);
            if (popupAppName == null) break missingId;

            id = R.id.popup_btn_close;
            final Button popupBtnClose = ViewBindings.findChildViewById(view, id);
            if (popupBtnClose == null) break missingId;

            id = R.id.popup_btn_install_bar;
            final Button popupBtnInstallBar = ViewBindings.findChildViewById(view, id);
            if (popupBtnInstallBar == null) break missingId;

            id = R.id.popup_button_bar;
            final FrameLayout popupButtonBar = ViewBindings.findChildViewById(view, id);
            if (popupButtonBar == null) break missingId;

            id = R.id.popup_hero;
            final ConstraintLayout popupHero = ViewBindings.findChildViewById(view, id);
            if (popupHero == null) break missingId;

            id = R.id.popup_image;
            final ImageView popupImage = ViewBindings.findChildViewById(view, id);
            if (popupImage == null) break missingId;

            id = R.id.popup_message;
            final TextView popupMessage = ViewBindings.findChildViewById(view, id);
            if (popupMessage == null) break missingId;

            id = R.id.popup_promo_row;
            final LinearLayout popupPromoRow = ViewBindings.findChildViewById(view, id);
            if (popupPromoRow == null) break missingId;

            id = R.id.popup_title;
            final TextView popupTitle = ViewBindings.findChildViewById(view, id);
            if (popupTitle == null) break missingId;

            // Reached only when all ten lookups succeed; the view passed in becomes the root.
            return new DialogStorePopupBinding(
                    (LinearLayout) view,
                    popupAppIcon,
                    popupAppName,
                    popupBtnClose,
                    popupBtnInstallBar,
                    popupButtonBar,
                    popupHero,
                    popupImage,
                    popupMessage,
                    popupPromoRow,
                    popupTitle);
        }
        // For example, if popup_title were absent, id is R.id.popup_title and getResourceName
        // yields a name of the form package:id/popup_title, so the message names the exact view.
        String resourceName = view.getResources().getResourceName(id);
        // Throwing instead of returning a partly filled binding keeps every @NonNull field truly
        // non-null.
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }
}
