/*
 * Binds the button-style library swiper layout, whose CoordinatorLayout root holds an app bar, a
 * top bar, sliding tabs, an included tab-bar section and a CustomViewPager. The included section
 * is not exposed as a plain view but as its own MButtonsTabbarContentBinding, built by that
 * class's bind on the found child. inflate loads R.layout.m_library_swiper_buttons and always ends
 * in bind, so an instance exists only when every required view was present.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;

import fi.selbenix.maggio.library.standalone.R;
import fi.selbenix.maggio.library.ui.CustomViewPager;
import fi.selbenix.maggio.library.ui.tabs.SlidingTabLayout;

import androidx.viewbinding.ViewBindings;

public final class MLibrarySwiperButtonsBinding {
    public final AppBarLayout appbar;
    public final LinearLayout libraryTopBar;
    public final SlidingTabLayout mSlidingTabs;
    public final MButtonsTabbarContentBinding mTabbarContent;
    public final CustomViewPager mViewpager;
    private final CoordinatorLayout rootView;

    public static MLibrarySwiperButtonsBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public View getRoot() {
        return getRootView();
    }

    /**
     * parent may be null only when attachToParent is false; otherwise addView is called on it.
     */
    public static MLibrarySwiperButtonsBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.m_library_swiper_buttons, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public CoordinatorLayout getRootView() {
        return this.rootView;
    }

    private MLibrarySwiperButtonsBinding(CoordinatorLayout rootView, AppBarLayout appbar, LinearLayout libraryTopBar, SlidingTabLayout mSlidingTabs, MButtonsTabbarContentBinding mTabbarContent, CustomViewPager mViewpager) {
        this.rootView = rootView;
        this.appbar = appbar;
        this.libraryTopBar = libraryTopBar;
        this.mSlidingTabs = mSlidingTabs;
        this.mTabbarContent = mTabbarContent;
        this.mViewpager = mViewpager;
    }

    public static MLibrarySwiperButtonsBinding bind(View rootView) {
        // Each id is stored in i before its lookup so the exception at the end can name whichever
        // view was missing.
        int i = R.id.appbar;
        AppBarLayout appBarLayout = (AppBarLayout) ViewBindings.findChildViewById(rootView, i);
        if (appBarLayout != null) {
            i = R.id.library_top_bar;
            LinearLayout linearLayout = (LinearLayout) ViewBindings.findChildViewById(rootView, i);
            if (linearLayout != null) {
                i = R.id.m_sliding_tabs;
                SlidingTabLayout slidingTabLayout = (SlidingTabLayout) ViewBindings.findChildViewById(rootView, i);
                if (slidingTabLayout != null) {
                    i = R.id.m_tabbar_content;
                    // The included layout is looked up as a plain View first; only its presence is
                    // checked here, its inner views are checked by the nested bind.
                    View findChildViewById = ViewBindings.findChildViewById(rootView, i);
                    if (findChildViewById != null) {
                        // The nested bind runs before m_viewpager is looked up, so if both a view
                        // inside the tab-bar content and the pager are missing, the error comes
                        // from the nested bind and names the inner view.
                        MButtonsTabbarContentBinding mButtonsTabbarContentBinding = MButtonsTabbarContentBinding.bind(findChildViewById);
                        i = R.id.m_viewpager;
                        CustomViewPager customViewPager = (CustomViewPager) ViewBindings.findChildViewById(rootView, i);
                        if (customViewPager != null) {
                            return new MLibrarySwiperButtonsBinding((CoordinatorLayout) rootView, appBarLayout, linearLayout, slidingTabLayout, mButtonsTabbarContentBinding, customViewPager);
                        }
                    }
                }
            }
        }
        // Reached by falling out of any of the nested ifs; i then holds the first id whose lookup
        // returned null.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(i)));
    }
}
