/*
 * Binds the news swiper layout: a FrameLayout root holding an app bar, an article content
 * container, a link-loading indicator, the swiper view container, a toolbar scroll indicator, an
 * overlay container and a top bar container. inflate loads R.layout.m_news_swiper and defers to
 * bind, which looks up all seven required children in a fixed order and throws naming the first
 * missing one. Because only bind reaches the private constructor, each field of a returned binding
 * is set to a found view.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.google.android.material.appbar.AppBarLayout;

import fi.selbenix.maggio.library.standalone.R;
import fi.selbenix.maggio.library.ui.view.ToolbarScrollIndicator;

import androidx.viewbinding.ViewBindings;

public final class MNewsSwiperBinding {
    public final AppBarLayout appbar;
    public final RelativeLayout articleContentContainer;
    public final FrameLayout loadContentFromLinkIndicator;
    public final FrameLayout mArticlesSwiperviewContainer;
    public final ToolbarScrollIndicator mArticlesToolbarScrollindicator;
    public final FrameLayout mOverlayContainer;
    public final FrameLayout mTopBarContainer;
    private final FrameLayout rootView;

    /**
     * The parent is null here, so the root's own layout_ params from XML are not applied by the
     * inflater.
     */
    public static MNewsSwiperBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public View getRoot() {
        return getRootView();
    }

    /**
     * attachToRoot stays false so the inflated root is returned rather than parent; attaching,
     * when asked, is a separate addView and requires a non-null parent.
     */
    public static MNewsSwiperBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.m_news_swiper, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public FrameLayout getRootView() {
        return this.rootView;
    }

    private MNewsSwiperBinding(FrameLayout rootView, AppBarLayout appbar, RelativeLayout articleContentContainer, FrameLayout loadContentFromLinkIndicator, FrameLayout mArticlesSwiperviewContainer, ToolbarScrollIndicator mArticlesToolbarScrollindicator, FrameLayout mOverlayContainer, FrameLayout mTopBarContainer) {
        this.rootView = rootView;
        this.appbar = appbar;
        this.articleContentContainer = articleContentContainer;
        this.loadContentFromLinkIndicator = loadContentFromLinkIndicator;
        this.mArticlesSwiperviewContainer = mArticlesSwiperviewContainer;
        this.mArticlesToolbarScrollindicator = mArticlesToolbarScrollindicator;
        this.mOverlayContainer = mOverlayContainer;
        this.mTopBarContainer = mTopBarContainer;
    }

    public static MNewsSwiperBinding bind(View rootView) {
        // i is reassigned before each of the seven lookups so that the exception can name
        // whichever one returned null.
        int i = R.id.appbar;
        AppBarLayout appBarLayout = (AppBarLayout) ViewBindings.findChildViewById(rootView, i);
        if (appBarLayout != null) {
            i = R.id.article_content_container;
            RelativeLayout relativeLayout = (RelativeLayout) ViewBindings.findChildViewById(rootView, i);
            if (relativeLayout != null) {
                i = R.id.loadContentFromLinkIndicator;
                FrameLayout frameLayout = (FrameLayout) ViewBindings.findChildViewById(rootView, i);
                if (frameLayout != null) {
                    i = R.id.m_articles_swiperview_container;
                    FrameLayout frameLayout2 = (FrameLayout) ViewBindings.findChildViewById(rootView, i);
                    if (frameLayout2 != null) {
                        i = R.id.m_articles_toolbar_scrollindicator;
                        ToolbarScrollIndicator toolbarScrollIndicator = (ToolbarScrollIndicator) ViewBindings.findChildViewById(rootView, i);
                        if (toolbarScrollIndicator != null) {
                            i = R.id.m_overlay_container;
                            // For example, if the first five views are found and this lookup
                            // returns null, i equals m_overlay_container and m_top_bar_container
                            // is never looked up.
                            FrameLayout frameLayout3 = (FrameLayout) ViewBindings.findChildViewById(rootView, i);
                            if (frameLayout3 != null) {
                                i = R.id.m_top_bar_container;
                                FrameLayout frameLayout4 = (FrameLayout) ViewBindings.findChildViewById(rootView, i);
                                if (frameLayout4 != null) {
                                    // The root is cast only here, after every child was found; a
                                    // root that is not a FrameLayout then throws
                                    // ClassCastException.
                                    return new MNewsSwiperBinding((FrameLayout) rootView, appBarLayout, relativeLayout, frameLayout, frameLayout2, toolbarScrollIndicator, frameLayout3, frameLayout4);
                                }
                            }
                        }
                    }
                }
            }
        }
        // The message carries the full resource name (package, type and entry) of the missing
        // view, not just the number.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(i)));
    }
}
