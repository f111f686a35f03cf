/*
 * Binds the fragment_cleanup layout, whose root is a LinearLayout, to two views: a clear button
 * and a cache info text. inflate creates the tree detached, attaches it on request, and passes the
 * root to bind. bind resolves both ids and throws a NullPointerException naming the first one
 * missing.
 */
package vn.talnevan.store.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import vn.talnevan.store.R;

/**
 * View binding for {@code fragment_cleanup.xml} — the cache cleanup screen.
 */
public final class FragmentCleanupBinding implements ViewBinding {

    @NonNull
    private final LinearLayout rootView;

    @NonNull public final Button cleanupBtnClear;
    @NonNull public final TextView cleanupCacheInfo;

    /**
     * Private, so instances come only from bind after both views were found non-null.
     */
    private FragmentCleanupBinding(@NonNull LinearLayout rootView,
                                   @NonNull Button cleanupBtnClear,
                                   @NonNull TextView cleanupCacheInfo) {
        this.rootView = rootView;
        this.cleanupBtnClear = cleanupBtnClear;
        this.cleanupCacheInfo = cleanupCacheInfo;
    }

    @NonNull
    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentCleanupBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentCleanupBinding inflate(@NonNull LayoutInflater inflater,
                                                 @Nullable ViewGroup parent,
                                                 boolean attachToParent) {
        // With attachToParent false, LayoutInflater returns this layout's root rather than the
        // parent, and the parent is still used for layout params.
        View root = inflater.inflate(R.layout.fragment_cleanup, parent, false);
        // A true flag requires a non-null parent, because addView is called on it.
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    @NonNull
    public static FragmentCleanupBinding bind(@NonNull View view) {
        // Each lookup records its id so the error below can name the missing view.
        int id;
        // A null lookup jumps from this block to the throw, with id set to the missing view's id.
        missingId: {
            id = R.id.cleanup_btn_clear;
            final Button cleanupBtnClear = ViewBindings.findChildViewById(view, id);
            if (cleanupBtnClear == null) break missingId;

            id = R.id.cleanup_cache_info;
            final TextView cleanupCacheInfo = ViewBindings.findChildViewById(view, id);
            if (cleanupCacheInfo == null) break missingId;

            // Reached only when both views were found; a root that is not a LinearLayout fails
            // this cast.
            return new FragmentCleanupBinding((LinearLayout) view,
                    cleanupBtnClear,
                    cleanupCacheInfo);
        }
        // For example, if cleanup_cache_info is absent, the message ends with a name of the form
        // package:id/cleanup_cache_info.
        String resourceName = view.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }
}
