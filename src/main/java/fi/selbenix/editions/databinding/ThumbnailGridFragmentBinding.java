/*
 * Inflates or wraps the thumbnail-grid layout and keeps typed references to its LinearLayout root,
 * the table-of-contents button, the toolbar title text, the grid view and the AppCompat toolbar.
 * The inflate overloads inflate without attaching, add the view to the parent only when asked, and
 * then call bind. bind requires all four children, checks them in a fixed order, and throws a
 * NullPointerException naming the first id it cannot find.
 */
package fi.selbenix.editions.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;

import fi.selbenix.editions.R;

import androidx.viewbinding.ViewBindings;

public final class ThumbnailGridFragmentBinding {

    private final LinearLayout rootView;

    public final ImageButton thumbnailGridTocButton;

    public final TextView thumbnailGridToolbarTitle;

    public final GridView thumbnailGridView;

    public final Toolbar toolbar;

    public static ThumbnailGridFragmentBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * parent must be non-null when attachToRoot is true; when it is false, parent only supplies
     * layout parameters.
     */
    public static ThumbnailGridFragmentBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToRoot) {
        View root = inflater.inflate(R.layout.thumbnail_grid_fragment, parent, false);
        if (attachToRoot) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ThumbnailGridFragmentBinding bind(@NonNull View rootView) {
        // Updated before each lookup so the exception names the child that was not found.
        int id;
        missingId: {
            // Lookup order is the TOC button, the title, the grid and then the toolbar. With the
            // grid and the toolbar both missing, only the grid's id is reported.
            id = R.id.thumbnail_grid_toc_button;
            ImageButton thumbnailGridTocButton = (ImageButton) ViewBindings.findChildViewById(rootView, id);
            if (thumbnailGridTocButton != null) {
                id = R.id.thumbnail_grid_toolbar_title;
                TextView thumbnailGridToolbarTitle = (TextView) ViewBindings.findChildViewById(rootView, id);
                if (thumbnailGridToolbarTitle != null) {
                    id = R.id.thumbnail_grid_view;
                    GridView thumbnailGridView = (GridView) ViewBindings.findChildViewById(rootView, id);
                    if (thumbnailGridView != null) {
                        id = R.id.toolbar;
                        // The found view must be an androidx AppCompat Toolbar, not the platform
                        // Toolbar, or the cast throws ClassCastException.
                        Toolbar toolbar = (Toolbar) ViewBindings.findChildViewById(rootView, id);
                        if (toolbar != null) {
                        // The root must be a LinearLayout, or this cast throws ClassCastException.
                        return new ThumbnailGridFragmentBinding((LinearLayout) rootView,
                                thumbnailGridTocButton, thumbnailGridToolbarTitle, thumbnailGridView,
                                toolbar
                        );
                        }
                    }
                }
            }
            // Reached when any lookup returns null; the resource name from id is in
            // package:type/entry form.
            String resourceName = rootView.getResources().getResourceName(id);
            String missingId = "Missing required view with ID: ".concat(resourceName);
            throw new NullPointerException(missingId);
        }

    }

    private ThumbnailGridFragmentBinding(LinearLayout rootView, ImageButton thumbnailGridTocButton,
            TextView thumbnailGridToolbarTitle, GridView thumbnailGridView, Toolbar toolbar) {
        this.rootView = rootView;
        this.thumbnailGridTocButton = thumbnailGridTocButton;
        this.thumbnailGridToolbarTitle = thumbnailGridToolbarTitle;
        this.thumbnailGridView = thumbnailGridView;
        this.toolbar = toolbar;
    }

    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }
}
