/*
 * Binds the compact library swiper layout, whose root is itself a MenuTabNavigator containing an
 * app bar, a Toolbar, a tab title image and text, a table-of-contents button and list, and a
 * CustomViewPager. inflate loads R.layout.m_library_swiper_compact and passes the tree to bind,
 * which validates the required children in order and throws naming the first one missing. The root
 * appears twice in the binding: as rootView and as mTabsMenuDrawer, so both fields refer to one
 * object.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;

import fi.selbenix.maggio.library.standalone.R;
import fi.selbenix.maggio.library.ui.CustomViewPager;
import fi.selbenix.maggio.library.ui.tabs.MenuTabNavigator;

import androidx.viewbinding.ViewBindings;

public final class MLibrarySwiperCompactBinding {
    public final AppBarLayout appbar;
    public final Toolbar libraryTopBar;
    public final ImageView mTabTitleImageView;
    public final TextView mTabTitleView;
    public final MenuTabNavigator mTabsMenuDrawer;
    public final ImageButton mTabsTocButton;
    public final RecyclerView mTabsTocListView;
    public final CustomViewPager mViewpager;
    /**
     * Same object as mTabsMenuDrawer; see bind.
     */
    private final MenuTabNavigator rootView;

    public static MLibrarySwiperCompactBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public View getRoot() {
        return getRootView();
    }

    /**
     * With attachToParent true, parent must be non-null; the root is attached only after inflation
     * so bind sees the finished tree.
     */
    public static MLibrarySwiperCompactBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.m_library_swiper_compact, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public MenuTabNavigator getRootView() {
        return this.rootView;
    }

    private MLibrarySwiperCompactBinding(MenuTabNavigator rootView, AppBarLayout appbar, Toolbar libraryTopBar, ImageView mTabTitleImageView, TextView mTabTitleView, MenuTabNavigator mTabsMenuDrawer, ImageButton mTabsTocButton, RecyclerView mTabsTocListView, CustomViewPager mViewpager) {
        this.rootView = rootView;
        this.appbar = appbar;
        this.libraryTopBar = libraryTopBar;
        this.mTabTitleImageView = mTabTitleImageView;
        this.mTabTitleView = mTabTitleView;
        this.mTabsMenuDrawer = mTabsMenuDrawer;
        this.mTabsTocButton = mTabsTocButton;
        this.mTabsTocListView = mTabsTocListView;
        this.mViewpager = mViewpager;
    }

    public static MLibrarySwiperCompactBinding bind(View rootView) {
        // Lookups go appbar, library_top_bar, m_tab_title_image_view, m_tab_title_view, then the
        // toc button, toc list and pager; i follows along so a failure names the exact view.
        int i = R.id.appbar;
        AppBarLayout appBarLayout = (AppBarLayout) ViewBindings.findChildViewById(rootView, i);
        if (appBarLayout != null) {
            i = R.id.library_top_bar;
            Toolbar toolbar = (Toolbar) ViewBindings.findChildViewById(rootView, i);
            if (toolbar != null) {
                i = R.id.m_tab_title_image_view;
                ImageView imageView = (ImageView) ViewBindings.findChildViewById(rootView, i);
                if (imageView != null) {
                    i = R.id.m_tab_title_view;
                    TextView textView = (TextView) ViewBindings.findChildViewById(rootView, i);
                    if (textView != null) {
                        // The drawer is the root itself, and findChildViewById searches only the
                        // root's descendants, so the root is cast instead of looked up; i is not
                        // changed for it, and a root of the wrong type throws ClassCastException
                        // here, after the first four views were found.
                        MenuTabNavigator menuTabNavigator = (MenuTabNavigator) rootView;
                        i = R.id.m_tabs_toc_button;
                        ImageButton imageButton = (ImageButton) ViewBindings.findChildViewById(rootView, i);
                        if (imageButton != null) {
                            i = R.id.m_tabs_toc_list_view;
                            RecyclerView recyclerView = (RecyclerView) ViewBindings.findChildViewById(rootView, i);
                            if (recyclerView != null) {
                                i = R.id.m_viewpager;
                                CustomViewPager customViewPager = (CustomViewPager) ViewBindings.findChildViewById(rootView, i);
                                if (customViewPager != null) {
                                    // menuTabNavigator is passed twice, filling both rootView and
                                    // mTabsMenuDrawer.
                                    return new MLibrarySwiperCompactBinding(menuTabNavigator, appBarLayout, toolbar, imageView, textView, menuTabNavigator, imageButton, recyclerView, customViewPager);
                                }
                            }
                        }
                    }
                }
            }
        }
        // For example, if the toc button is found but the list is not, i is m_tabs_toc_list_view
        // and the message names it.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(i)));
    }
}
