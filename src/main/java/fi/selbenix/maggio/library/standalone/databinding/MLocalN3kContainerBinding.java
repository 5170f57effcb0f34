/*
 * Binds the local news container layout: a LinearLayout root with an included toolbar, a content
 * frame, a nested scroll view, a touch-intercepting frame and a swipe-to-refresh container. The
 * toolbar is exposed as its own MLocalNewsToolbarBinding, produced by handing the found child to
 * that class's bind, so its button and title are reached through it. inflate loads
 * R.layout.m_local_n3k_container and finishes in bind, which returns a binding only when all five
 * required children exist.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.core.widget.NestedScrollView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import fi.selbenix.maggio.library.news.TouchInterceptorFrameLayout;
import fi.selbenix.maggio.library.standalone.R;

import androidx.viewbinding.ViewBindings;

public final class MLocalN3kContainerBinding {
    /**
     * Nested binding; its root is the included toolbar view found by id local_news_toolbar.
     */
    public final MLocalNewsToolbarBinding localNewsToolbar;
    public final FrameLayout mLocalNewsContent;
    public final NestedScrollView mN3kContentScrollView;
    public final TouchInterceptorFrameLayout mN3kContentView;
    public final SwipeRefreshLayout mNewsListRefreshContainer;
    private final LinearLayout rootView;

    public static MLocalN3kContainerBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public View getRoot() {
        return getRootView();
    }

    /**
     * parent supplies layout params to the inflater; it is touched further only when
     * attachToParent is true, in which case it must be non-null.
     */
    public static MLocalN3kContainerBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.m_local_n3k_container, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public LinearLayout getRootView() {
        return this.rootView;
    }

    private MLocalN3kContainerBinding(LinearLayout rootView, MLocalNewsToolbarBinding localNewsToolbar, FrameLayout mLocalNewsContent, NestedScrollView mN3kContentScrollView, TouchInterceptorFrameLayout mN3kContentView, SwipeRefreshLayout mNewsListRefreshContainer) {
        this.rootView = rootView;
        this.localNewsToolbar = localNewsToolbar;
        this.mLocalNewsContent = mLocalNewsContent;
        this.mN3kContentScrollView = mN3kContentScrollView;
        this.mN3kContentView = mN3kContentView;
        this.mNewsListRefreshContainer = mNewsListRefreshContainer;
    }

    public static MLocalN3kContainerBinding bind(View rootView) {
        int i = R.id.local_news_toolbar;
        // The toolbar is looked up first and bound immediately, so a missing toolbar button or
        // title fails inside MLocalNewsToolbarBinding.bind with that view's id, before any later
        // view here is checked.
        View findChildViewById = ViewBindings.findChildViewById(rootView, i);
        if (findChildViewById != null) {
            MLocalNewsToolbarBinding bind = MLocalNewsToolbarBinding.bind(findChildViewById);
            // The remaining lookups run content frame, scroll view, content view, refresh
            // container; i holds the current id so the exception names the first one not found.
            i = R.id.m_local_news_content;
            FrameLayout frameLayout = (FrameLayout) ViewBindings.findChildViewById(rootView, i);
            if (frameLayout != null) {
                i = R.id.m_n3k_content_scroll_view;
                NestedScrollView nestedScrollView = (NestedScrollView) ViewBindings.findChildViewById(rootView, i);
                if (nestedScrollView != null) {
                    i = R.id.m_n3k_content_view;
                    TouchInterceptorFrameLayout touchInterceptorFrameLayout = (TouchInterceptorFrameLayout) ViewBindings.findChildViewById(rootView, i);
                    if (touchInterceptorFrameLayout != null) {
                        i = R.id.m_news_list_refresh_container;
                        SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) ViewBindings.findChildViewById(rootView, i);
                        if (swipeRefreshLayout != null) {
                            // The root cast comes last, so a non-LinearLayout root throws
                            // ClassCastException only after all children were found.
                            return new MLocalN3kContainerBinding((LinearLayout) rootView, bind, frameLayout, nestedScrollView, touchInterceptorFrameLayout, swipeRefreshLayout);
                        }
                    }
                }
            }
        }
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(i)));
    }
}
