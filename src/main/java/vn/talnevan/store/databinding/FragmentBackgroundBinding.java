/*
 * Binds the fragment_background layout, whose root is a LinearLayout, to six typed views: three
 * RAM text labels, a RAM progress bar, a RecyclerView list and a clear button. inflate builds the
 * tree detached and attaches it only on request before delegating to bind. bind finds each view by
 * id in alphabetical order and either returns a fully filled binding or throws a
 * NullPointerException naming the first id it could not find.
 */
package vn.talnevan.store.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import vn.talnevan.store.R;

/**
 * View binding for the {@code fragment_background.xml} layout.
 */
public final class FragmentBackgroundBinding implements ViewBinding {

    @NonNull
    private final LinearLayout rootView;

    /**
     * Set once by the constructor, each field keeps referring to a view of the tree passed to
     * bind.
     */
    @NonNull public final TextView backgroundRamTotal;
    @NonNull public final TextView backgroundRamUsed;
    @NonNull public final TextView backgroundRamAvail;
    @NonNull public final ProgressBar backgroundRamBar;
    @NonNull public final RecyclerView backgroundList;
    @NonNull public final Button backgroundBtnClearRam;

    /**
     * Parameters come in the same alphabetical order that bind looks them up in, which differs
     * from the field order. Keep the two in step when adding a view, since three of the parameters
     * share the TextView type and a mix-up would compile.
     */
    private FragmentBackgroundBinding(@NonNull LinearLayout rootView,
                                      @NonNull Button backgroundBtnClearRam,
                                      @NonNull RecyclerView backgroundList,
                                      @NonNull TextView backgroundRamAvail,
                                      @NonNull ProgressBar backgroundRamBar,
                                      @NonNull TextView backgroundRamTotal,
                                      @NonNull TextView backgroundRamUsed) {
        this.rootView = rootView;
        this.backgroundBtnClearRam = backgroundBtnClearRam;
        this.backgroundList = backgroundList;
        this.backgroundRamAvail = backgroundRamAvail;
        this.backgroundRamBar = backgroundRamBar;
        this.backgroundRamTotal = backgroundRamTotal;
        this.backgroundRamUsed = backgroundRamUsed;
    }

    @NonNull
    @Override
    public LinearLayout getRoot() {
        // Returns the LinearLayout that bind received, which a fragment would return as its view.
        return rootView;
    }

    @NonNull
    public static FragmentBackgroundBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentBackgroundBinding inflate(@NonNull LayoutInflater inflater,
                                                    @Nullable ViewGroup parent,
                                                    boolean attachToParent) {
        // Inflating with attachToParent false makes LayoutInflater return the new root instead of
        // the parent, and the parent still supplies the root's layout params.
        View root = inflater.inflate(R.layout.fragment_background, parent, false);
        // Attaching manually means a true flag needs a non-null parent.
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    @NonNull
    public static FragmentBackgroundBinding bind(@NonNull View view) {
        // Each lookup records its id so the error below can name the missing view.
        int id;
        // A failed lookup breaks out of this block to the throw, with id still holding the id that
        // was searched.
        missingId: {
            // When several views are missing, only the first in this alphabetical order is
            // reported.
            id = R.id.background_btn_clear_ram;
            final Button backgroundBtnClearRam = ViewBindings.findChildViewById(view, id);
            if (backgroundBtnClearRam == null) break missingId;

            id = R.id.background_list;
            final RecyclerView backgroundList = ViewBindings.findChildViewById(view, id);
            if (backgroundList == null) break missingId;

            id = R.id.background_ram_avail;
            final TextView backgroundRamAvail = ViewBindings.findChildViewById(view, id);
            if (backgroundRamAvail == null) break missingId;

            id = R.id.background_ram_bar;
            final ProgressBar backgroundRamBar = ViewBindings.findChildViewById(view, id);
            if (backgroundRamBar == null) break missingId;

            id = R.id.background_ram_total;
            final TextView backgroundRamTotal = ViewBindings.findChildViewById(view, id);
            if (backgroundRamTotal == null) break missingId;

            id = R.id.background_ram_used;
            final TextView backgroundRamUsed = ViewBindings.findChildViewById(view, id);
            if (backgroundRamUsed == null) break missingId;

            // Reached only when all six views were found; a root of another type fails this cast
            // with a ClassCastException.
            return new FragmentBackgroundBinding((LinearLayout) view,
                    backgroundBtnClearRam,
                    backgroundList,
                    backgroundRamAvail,
                    backgroundRamBar,
                    backgroundRamTotal,
                    backgroundRamUsed);
        }
        // For example, a missing background_ram_bar yields a message ending in
        // package:id/background_ram_bar.
        String resourceName = view.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }
}
