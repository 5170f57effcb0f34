/*
 * Binds the local news toolbar layout, a RelativeLayout root holding an edit button and a title
 * text. The root doubles as mArticlesTopBarContainer, so only the button and title are looked up
 * among its children. It can be inflated from R.layout.m_local_news_toolbar or bound onto an
 * already-inflated tree, as MLocalN3kContainerBinding does.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fi.selbenix.maggio.library.standalone.R;

import androidx.viewbinding.ViewBindings;

public final class MLocalNewsToolbarBinding {
    /**
     * Same object as rootView.
     */
    public final RelativeLayout mArticlesTopBarContainer;
    public final Button mLocalNewsEditButton;
    public final TextView mLocalNewsTitle;
    private final RelativeLayout rootView;

    public static MLocalNewsToolbarBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public View getRoot() {
        return getRootView();
    }

    public static MLocalNewsToolbarBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.m_local_news_toolbar, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public RelativeLayout getRootView() {
        return this.rootView;
    }

    private MLocalNewsToolbarBinding(RelativeLayout rootView, RelativeLayout mArticlesTopBarContainer, Button mLocalNewsEditButton, TextView mLocalNewsTitle) {
        this.rootView = rootView;
        this.mArticlesTopBarContainer = mArticlesTopBarContainer;
        this.mLocalNewsEditButton = mLocalNewsEditButton;
        this.mLocalNewsTitle = mLocalNewsTitle;
    }

    public static MLocalNewsToolbarBinding bind(View rootView) {
        // The root is cast before any lookup, so a root of another type throws ClassCastException
        // before missing views are checked.
        RelativeLayout relativeLayout = (RelativeLayout) rootView;
        int i = R.id.m_local_news_edit_button;
        Button button = (Button) ViewBindings.findChildViewById(rootView, i);
        if (button != null) {
            i = R.id.m_local_news_title;
            TextView textView = (TextView) ViewBindings.findChildViewById(rootView, i);
            if (textView != null) {
                // relativeLayout is passed twice: once as rootView and once as
                // mArticlesTopBarContainer.
                return new MLocalNewsToolbarBinding(relativeLayout, relativeLayout, button, textView);
            }
        }
        // i is the edit button's id if that lookup failed, otherwise the title's.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(i)));
    }
}
