/*
 * Inflates or wraps one table-of-contents row layout and keeps typed references to its
 * LinearLayout root and five text labels: author, description, kicker, page number and title. The
 * inflate overloads inflate without attaching, add the row to the parent only when asked, and then
 * call bind. bind requires all five labels and stops at the first one it cannot find, throwing a
 * NullPointerException that names its id. Callers can then fill in the labels through the public
 * fields without repeating view lookups.
 */
package fi.selbenix.editions.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import fi.selbenix.editions.R;

import androidx.viewbinding.ViewBindings;

public final class MaggioTocEntryBinding {

    private final LinearLayout rootView;

    public final TextView maggioTocEntryAuthorLabel;

    public final TextView maggioTocEntryDescriptionLabel;

    public final TextView maggioTocEntryKickerLabel;

    public final TextView maggioTocEntryPageNumberLabel;

    public final TextView maggioTocEntryTitleLabel;

    public static MaggioTocEntryBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * parent must be non-null when attachToRoot is true; when it is false, parent only supplies
     * layout parameters.
     */
    public static MaggioTocEntryBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToRoot) {
        View root = inflater.inflate(R.layout.maggio_toc_entry, parent, false);
        if (attachToRoot) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static MaggioTocEntryBinding bind(@NonNull View rootView) {
        // Each lookup overwrites id before it runs, so after a failure id names the label that was
        // missing.
        int id;
        missingId: {
            // Labels are checked in a fixed order: author, description, kicker, page number,
            // title. If, for example, the kicker and the title are both missing, only the kicker
            // is reported.
            id = R.id.maggioTocEntryAuthorLabel;
            TextView maggioTocEntryAuthorLabel = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (maggioTocEntryAuthorLabel != null) {
                id = R.id.maggioTocEntryDescriptionLabel;
                TextView maggioTocEntryDescriptionLabel = (TextView) ViewBindings.findChildViewById(rootView, id);
                if (maggioTocEntryDescriptionLabel != null) {
                    id = R.id.maggioTocEntryKickerLabel;
                    TextView maggioTocEntryKickerLabel = (TextView) ViewBindings.findChildViewById(rootView, id);
                    if (maggioTocEntryKickerLabel != null) {
                        id = R.id.maggioTocEntryPageNumberLabel;
                        TextView maggioTocEntryPageNumberLabel = (TextView) ViewBindings.findChildViewById(rootView, id);
                        if (maggioTocEntryPageNumberLabel != null) {
                            id = R.id.maggioTocEntryTitleLabel;
                            TextView maggioTocEntryTitleLabel = (TextView) ViewBindings.findChildViewById(rootView, id);
                            if (maggioTocEntryTitleLabel != null) {
                            // The root must be a LinearLayout, or this cast throws
                            // ClassCastException.
                            return new MaggioTocEntryBinding((LinearLayout) rootView,
                                    maggioTocEntryAuthorLabel, maggioTocEntryDescriptionLabel,
                                    maggioTocEntryKickerLabel, maggioTocEntryPageNumberLabel,
                                    maggioTocEntryTitleLabel
                            );
                            }
                        }
                    }
                }
            }
            // Reached when any of the five lookups returns null; the id left by the last lookup
            // gives the resource name, in package:type/entry form.
            String resourceName = rootView.getResources().getResourceName(id);
            String missingId = "Missing required view with ID: ".concat(resourceName);
            throw new NullPointerException(missingId);
        }

    }

    private MaggioTocEntryBinding(LinearLayout rootView, TextView maggioTocEntryAuthorLabel,
            TextView maggioTocEntryDescriptionLabel, TextView maggioTocEntryKickerLabel,
            TextView maggioTocEntryPageNumberLabel, TextView maggioTocEntryTitleLabel) {
        this.rootView = rootView;
        this.maggioTocEntryAuthorLabel = maggioTocEntryAuthorLabel;
        this.maggioTocEntryDescriptionLabel = maggioTocEntryDescriptionLabel;
        this.maggioTocEntryKickerLabel = maggioTocEntryKickerLabel;
        this.maggioTocEntryPageNumberLabel = maggioTocEntryPageNumberLabel;
        this.maggioTocEntryTitleLabel = maggioTocEntryTitleLabel;
    }

    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }
}
