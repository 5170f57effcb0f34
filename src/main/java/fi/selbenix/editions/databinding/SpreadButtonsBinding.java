/*
 * Inflates or wraps the spread-buttons layout and keeps typed references to its LinearLayout root
 * and its bookmark and share image buttons. The inflate overloads inflate without attaching, add
 * the view to the parent only when asked, and then call bind. bind requires both buttons and
 * throws a NullPointerException naming the first missing id.
 */
package fi.selbenix.editions.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import fi.selbenix.editions.R;

import androidx.viewbinding.ViewBindings;

public final class SpreadButtonsBinding {

    private final LinearLayout rootView;

    public final ImageButton bookmarkButton;

    public final ImageButton shareButton;

    public static SpreadButtonsBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * parent must be non-null when attachToRoot is true, because addView is called on it.
     */
    public static SpreadButtonsBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToRoot) {
        View root = inflater.inflate(R.layout.spread_buttons, parent, false);
        if (attachToRoot) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static SpreadButtonsBinding bind(@NonNull View rootView) {
        int id;
        missingId: {
            // The bookmark button is looked up first, so if both buttons are missing the message
            // names bookmarkButton.
            id = R.id.bookmarkButton;
            ImageButton bookmarkButton = (ImageButton) ViewBindings.findChildViewById(rootView, id);
            if (bookmarkButton != null) {
                id = R.id.shareButton;
                ImageButton shareButton = (ImageButton) ViewBindings.findChildViewById(rootView, id);
                if (shareButton != null) {
                // The root must be a LinearLayout, or this cast throws ClassCastException.
                return new SpreadButtonsBinding((LinearLayout) rootView, bookmarkButton,
                        shareButton);
                }
            }
            // id still holds the lookup that returned null, which gives the name in the message.
            String resourceName = rootView.getResources().getResourceName(id);
            String missingId = "Missing required view with ID: ".concat(resourceName);
            throw new NullPointerException(missingId);
        }

    }

    private SpreadButtonsBinding(LinearLayout rootView, ImageButton bookmarkButton,
            ImageButton shareButton) {
        this.rootView = rootView;
        this.bookmarkButton = bookmarkButton;
        this.shareButton = shareButton;
    }

    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }
}
