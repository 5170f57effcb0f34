/*
 * Inflates or wraps the pages-fragment layout and keeps typed references to its RelativeLayout
 * root, the spread pager and the thumbnail-grid button. The inflate overloads inflate without
 * attaching, add the view to the parent only when asked, and then call bind. bind requires both
 * children and throws a NullPointerException naming the first missing id.
 */
package fi.selbenix.editions.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;

import fi.selbenix.editions.R;
import fi.selbenix.editions.reader.view.GridImageButton;
import fi.selbenix.editions.reader.view.SpreadPager;

import androidx.viewbinding.ViewBindings;

public final class FragmentPagesBinding {

    private final RelativeLayout rootView;

    public final SpreadPager maggioReaderSpreadsPager;

    public final GridImageButton showThumbnailGridButton;

    public static FragmentPagesBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * parent must be non-null when attachToRoot is true, because addView is called on it.
     */
    public static FragmentPagesBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToRoot) {
        View root = inflater.inflate(R.layout.fragment_pages, parent, false);
        if (attachToRoot) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static FragmentPagesBinding bind(@NonNull View rootView) {
        // Tracks the id of the lookup in progress so the exception names it.
        int id;
        missingId: {
            // The pager is looked up before the button, so if both are missing the message names
            // the pager.
            id = R.id.maggioReaderSpreadsPager;
            SpreadPager maggioReaderSpreadsPager = (SpreadPager) ViewBindings.findChildViewById(rootView, id);
            if (maggioReaderSpreadsPager != null) {
                id = R.id.show_thumbnail_grid_button;
                GridImageButton showThumbnailGridButton = (GridImageButton) ViewBindings.findChildViewById(rootView, id);
                if (showThumbnailGridButton != null) {
                // The root must be a RelativeLayout, or this cast throws ClassCastException.
                return new FragmentPagesBinding((RelativeLayout) rootView,
                        maggioReaderSpreadsPager, showThumbnailGridButton
                );
                }
            }
            // Reached only when a lookup returned null; with the pager present and the button
            // absent, id is show_thumbnail_grid_button here.
            String resourceName = rootView.getResources().getResourceName(id);
            String missingId = "Missing required view with ID: ".concat(resourceName);
            throw new NullPointerException(missingId);
        }

    }

    private FragmentPagesBinding(RelativeLayout rootView, SpreadPager maggioReaderSpreadsPager,
            GridImageButton showThumbnailGridButton) {
        this.rootView = rootView;
        this.maggioReaderSpreadsPager = maggioReaderSpreadsPager;
        this.showThumbnailGridButton = showThumbnailGridButton;
    }

    @NonNull
    public RelativeLayout getRoot() {
        return rootView;
    }
}
