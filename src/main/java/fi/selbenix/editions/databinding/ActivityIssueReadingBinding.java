/*
 * Inflates or wraps the issue-reading layout and keeps typed references to its drawer root, its
 * content frame and its table-of-contents list. The inflate overloads always inflate without
 * attaching, add the view to the parent themselves when asked, and then pass the result to bind.
 * bind finds each required child by id and throws a NullPointerException naming the first id it
 * cannot find, so a layout missing a child fails here rather than at a later use.
 */
package fi.selbenix.editions.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.drawerlayout.widget.DrawerLayout;

import fi.selbenix.editions.R;

import androidx.viewbinding.ViewBindings;

public final class ActivityIssueReadingBinding {

    /**
     * The drawer layout is the root itself, so this and
     * maggioReaderIssueReadingActivityDrawerLayout refer to the same view.
     */
    private final DrawerLayout rootView;

    public final FrameLayout maggioReaderIssueContentLayout;

    public final DrawerLayout maggioReaderIssueReadingActivityDrawerLayout;

    public final ListView maggioReaderIssueTocListView;

    public static ActivityIssueReadingBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * When attachToRoot is true, parent must be non-null, or addView throws a
     * NullPointerException.
     */
    public static ActivityIssueReadingBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToRoot) {
        // Passing false leaves attaching to the next step, while a non-null parent still supplies
        // layout parameters for the root.
        View root = inflater.inflate(R.layout.activity_issue_reading, parent, false);
        if (attachToRoot) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ActivityIssueReadingBinding bind(@NonNull View rootView) {
        // Holds the id currently being looked up, so the error message after the labelled block
        // names the lookup that failed.
        int id;
        missingId: {
            id = R.id.maggioReaderIssueContentLayout;
            FrameLayout maggioReaderIssueContentLayout = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
            if (maggioReaderIssueContentLayout != null) {
                // The drawer is not searched for, only cast from the root; a root of another type
                // throws ClassCastException.
                DrawerLayout maggioReaderIssueReadingActivityDrawerLayout = (DrawerLayout) rootView;

                id = R.id.maggioReaderIssueTocListView;
                ListView maggioReaderIssueTocListView = (ListView) ViewBindings.findChildViewById(rootView, id);
                if (maggioReaderIssueTocListView != null) {
                    return new ActivityIssueReadingBinding((DrawerLayout) rootView, maggioReaderIssueContentLayout,
                            maggioReaderIssueReadingActivityDrawerLayout, maggioReaderIssueTocListView);
                }
            }
            // Reached when either lookup returned null; id still holds the failing one, for
            // example the list's id when the content frame was found.
            break missingId;
        }
        // The Android resource name has the form package:type/entry, which is what appears in the
        // exception message.
        String name = rootView.getResources().getResourceName(id);
        String message = "Missing required view with ID: ".concat(name);
        throw new NullPointerException(message);
    }

    private ActivityIssueReadingBinding(DrawerLayout rootView, FrameLayout maggioReaderIssueContentLayout,
            DrawerLayout maggioReaderIssueReadingActivityDrawerLayout, ListView maggioReaderIssueTocListView) {
        this.rootView = rootView;
        this.maggioReaderIssueContentLayout = maggioReaderIssueContentLayout;
        this.maggioReaderIssueReadingActivityDrawerLayout = maggioReaderIssueReadingActivityDrawerLayout;
        this.maggioReaderIssueTocListView = maggioReaderIssueTocListView;
    }

    @NonNull
    public DrawerLayout getRoot() {
        return rootView;
    }
}
