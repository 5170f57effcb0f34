/*
 * Gives direct, typed access to the library swiper layout: a CoordinatorLayout root holding an app
 * bar, a top bar, a logo image, sliding tabs and a CustomViewPager. Both inflate overloads inflate
 * R.layout.m_library_swiper and funnel into bind, which resolves the five children in a fixed
 * order and stops with an exception at the first one absent. Callers receive either a fully
 * populated binding or an exception, never a partial one.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;

import fi.selbenix.maggio.library.standalone.R;
import fi.selbenix.maggio.library.ui.CustomViewPager;
import fi.selbenix.maggio.library.ui.tabs.SlidingTabLayout;

import androidx.viewbinding.ViewBindings;

public final class MLibrarySwiperBinding {
    public final AppBarLayout appbar;
    public final LinearLayout libraryTopBar;
    public final ImageView mAppLogo;
    public final SlidingTabLayout mSlidingTabs;
    public final CustomViewPager mViewpager;
    private final CoordinatorLayout rootView;

    public static MLibrarySwiperBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Returns the same object as getRootView, widened to View for callers that need no
     * CoordinatorLayout methods.
     */
    public View getRoot() {
        return getRootView();
    }

    public static MLibrarySwiperBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // The parent is handed to the inflater so the root's XML layout params can be resolved,
        // but attachment is done manually so the tree is complete before bind runs.
        View root = inflater.inflate(R.layout.m_library_swiper, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public CoordinatorLayout getRootView() {
        return this.rootView;
    }

    private MLibrarySwiperBinding(CoordinatorLayout rootView, AppBarLayout appbar, LinearLayout libraryTopBar, ImageView mAppLogo, SlidingTabLayout mSlidingTabs, CustomViewPager mViewpager) {
        this.rootView = rootView;
        this.appbar = appbar;
        this.libraryTopBar = libraryTopBar;
        this.mAppLogo = mAppLogo;
        this.mSlidingTabs = mSlidingTabs;
        this.mViewpager = mViewpager;
    }

    public static MLibrarySwiperBinding bind(View rootView) {
        // Lookups run appbar, library_top_bar, m_app_logo, m_sliding_tabs, m_viewpager; i always
        // tracks the current id, so if the first three are found and the tabs are not, the
        // exception names m_sliding_tabs.
        int i = R.id.appbar;
        AppBarLayout appBarLayout = (AppBarLayout) ViewBindings.findChildViewById(rootView, i);
        if (appBarLayout != null) {
            i = R.id.library_top_bar;
            LinearLayout linearLayout = (LinearLayout) ViewBindings.findChildViewById(rootView, i);
            if (linearLayout != null) {
                i = R.id.m_app_logo;
                ImageView imageView = (ImageView) ViewBindings.findChildViewById(rootView, i);
                if (imageView != null) {
                    i = R.id.m_sliding_tabs;
                    SlidingTabLayout slidingTabLayout = (SlidingTabLayout) ViewBindings.findChildViewById(rootView, i);
                    if (slidingTabLayout != null) {
                        i = R.id.m_viewpager;
                        CustomViewPager customViewPager = (CustomViewPager) ViewBindings.findChildViewById(rootView, i);
                        if (customViewPager != null) {
                            return new MLibrarySwiperBinding((CoordinatorLayout) rootView, appBarLayout, linearLayout, imageView, slidingTabLayout, customViewPager);
                        }
                    }
                }
            }
        }
        // getResourceName turns the numeric id into its full package, type and entry name, making
        // the failure readable in logs.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(i)));
    }
}
