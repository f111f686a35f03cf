/*
 * Binds the dialog_warranty_lookup_input layout, whose root is a LinearLayout, to five typed
 * views: a title, a hint, an input field and two buttons. inflate creates the tree detached,
 * attaches it only when asked, and hands the root to bind. bind resolves each id in turn and
 * either builds the binding or throws a NullPointerException naming the first view it could not
 * find.
 */
package vn.talnevan.store.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import vn.talnevan.store.R;

/**
 * View binding for {@code dialog_warranty_lookup_input.xml} — the warranty lookup
 * input dialog.
 */
public final class DialogWarrantyLookupInputBinding implements ViewBinding {

    @NonNull
    private final LinearLayout rootView;

    @NonNull public final TextView warrantyLookupDialogTitle;
    @NonNull public final EditText warrantyLookupDialogInput;
    @NonNull public final TextView warrantyLookupDialogHint;
    @NonNull public final Button warrantyLookupDialogBtnClose;
    @NonNull public final Button warrantyLookupDialogBtnLookup;

    /**
     * The short parameter names map to the long field names below; their order (close, lookup,
     * hint, input, title) matches the alphabetical lookup order in bind, not the field declaration
     * order.
     */
    private DialogWarrantyLookupInputBinding(@NonNull LinearLayout rootView,
                                             @NonNull Button btnClose,
                                             @NonNull Button btnLookup,
                                             @NonNull TextView hint,
                                             @NonNull EditText input,
                                             @NonNull TextView title) {
        this.rootView = rootView;
        this.warrantyLookupDialogTitle = title;
        this.warrantyLookupDialogInput = input;
        this.warrantyLookupDialogHint = hint;
        this.warrantyLookupDialogBtnClose = btnClose;
        this.warrantyLookupDialogBtnLookup = btnLookup;
    }

    @NonNull
    @Override
    public LinearLayout getRoot() {
        // Returns the LinearLayout that bind received, for use as the dialog's content.
        return rootView;
    }

    @NonNull
    public static DialogWarrantyLookupInputBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static DialogWarrantyLookupInputBinding inflate(@NonNull LayoutInflater inflater,
                                                           @Nullable ViewGroup parent,
                                                           boolean attachToParent) {
        // With attachToParent false, LayoutInflater returns the inflated root rather than the
        // parent, and the parent is used only to build the root's layout params.
        View root = inflater.inflate(R.layout.dialog_warranty_lookup_input, parent, false);
        // A true flag requires a non-null parent, because addView is called on it.
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    @NonNull
    public static DialogWarrantyLookupInputBinding bind(@NonNull View view) {
        // Each lookup records its id so the error below can name the missing view.
        int id;
        // Any null lookup jumps from this labelled block to the throw, leaving id set to the view
        // that was missing.
        missingId: {
            // Lookups go in alphabetical id order, so if several views are absent only the first
            // in that order is named.
            id = R.id.warranty_lookup_dialog_btn_close;
            final Button btnClose = ViewBindings.findChildViewById(view, id);
            if (btnClose == null) break missingId;

            id = R.id.warranty_lookup_dialog_btn_lookup;
            final Button btnLookup = ViewBindings.findChildViewById(view, id);
            if (btnLookup == null) break missingId;

            id = R.id.warranty_lookup_dialog_hint;
            final TextView hint = ViewBindings.findChildViewById(view, id);
            if (hint == null) break missingId;

            id = R.id.warranty_lookup_dialog_input;
            final EditText input = ViewBindings.findChildViewById(view, id);
            if (input == null) break missingId;

            id = R.id.warranty_lookup_dialog_title;
            final TextView title = ViewBindings.findChildViewById(view, id);
            if (title == null) break missingId;

            // Reached only after all five lookups succeed; a root that is not a LinearLayout fails
            // here with a ClassCastException.
            return new DialogWarrantyLookupInputBinding((LinearLayout) view,
                    btnClose, btnLookup, hint, input, title);
        }
        // For example, a missing warranty_lookup_dialog_input gives a message ending in
        // package:id/warranty_lookup_dialog_input.
        String resourceName = view.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }
}
