/*
 * Binds the tab bar content layout: a root linear layout holding an app logo, a centered app logo,
 * a title, seven image buttons and three containers. Callers reach bind through either inflate
 * method or call it on an existing root. bind checks the thirteen looked-up children in a fixed
 * order and builds the object only once every one is found, so all fourteen public fields are
 * non-null. mTabbarContent is the root itself rather than a child.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import fi.selbenix.maggio.library.standalone.R;

import androidx.viewbinding.ViewBindings;

@SuppressWarnings("rawtypes")
public final class MButtonsTabbarContentBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView mAppLogo;

  @NonNull
  public final ImageButton mAppbarBackButton;

  @NonNull
  public final ImageButton mAppbarBookmarkButton;

  @NonNull
  public final ImageButton mAppbarDownloadsButton;

  @NonNull
  public final ImageButton mAppbarNotificationsButton;

  @NonNull
  public final ImageButton mAppbarSearchButton;

  @NonNull
  public final ImageButton mAppbarSettingsButton;

  @NonNull
  public final ImageButton mAppbarShareButton;

  @NonNull
  public final TextView mAppbarTitle;

  @NonNull
  public final ImageView mCenteredAppLogo;

  /**
   * Same object as rootView and getRoot; it is taken from the root, never looked up.
   */
  @NonNull
  public final LinearLayout mTabbarContent;

  @NonNull
  public final LinearLayout mTopBarMiniplayerContainer;

  @NonNull
  public final LinearLayout topBarButtonContainer;

  @NonNull
  public final FrameLayout topBarContentContainer;

  /**
   * Arguments are positional and seven share the ImageButton type, so swapping two of them still
   * compiles but leaves fields pointing at the wrong buttons. bind must pass them in exactly this
   * order.
   */
  private MButtonsTabbarContentBinding(@NonNull LinearLayout rootView, @NonNull ImageView mAppLogo,
      @NonNull ImageButton mAppbarBackButton, @NonNull ImageButton mAppbarBookmarkButton,
      @NonNull ImageButton mAppbarDownloadsButton,
      @NonNull ImageButton mAppbarNotificationsButton, @NonNull ImageButton mAppbarSearchButton,
      @NonNull ImageButton mAppbarSettingsButton, @NonNull ImageButton mAppbarShareButton,
      @NonNull TextView mAppbarTitle, @NonNull ImageView mCenteredAppLogo,
      @NonNull LinearLayout mTabbarContent, @NonNull LinearLayout mTopBarMiniplayerContainer,
      @NonNull LinearLayout topBarButtonContainer,
      @NonNull FrameLayout topBarContentContainer) {
    this.rootView = rootView;
    this.mAppLogo = mAppLogo;
    this.mAppbarBackButton = mAppbarBackButton;
    this.mAppbarBookmarkButton = mAppbarBookmarkButton;
    this.mAppbarDownloadsButton = mAppbarDownloadsButton;
    this.mAppbarNotificationsButton = mAppbarNotificationsButton;
    this.mAppbarSearchButton = mAppbarSearchButton;
    this.mAppbarSettingsButton = mAppbarSettingsButton;
    this.mAppbarShareButton = mAppbarShareButton;
    this.mAppbarTitle = mAppbarTitle;
    this.mCenteredAppLogo = mCenteredAppLogo;
    this.mTabbarContent = mTabbarContent;
    this.mTopBarMiniplayerContainer = mTopBarMiniplayerContainer;
    this.topBarButtonContainer = topBarButtonContainer;
    this.topBarContentContainer = topBarContentContainer;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MButtonsTabbarContentBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, leaving the root detached and without container layout parameters.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MButtonsTabbarContentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the returned view as this layout's root even when a parent is supplied.
    // The view is attached afterwards only if attachToParent is true, which then needs a non-null
    // parent.
    View root = inflater.inflate(R.layout.m_buttons_tabbar_content, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MButtonsTabbarContentBinding bind(@NonNull View rootView) {
    // Looks up each required child in turn; on a miss, id holds the missing view's id.
    int id;
    // Lookups run in field order, so when several children are absent the exception names the
    // first one in this order. For example, with both the title and the share button gone, id
    // stops at R.id.m_appbar_share_button.
    missingId: {
      // id is set before every possible break, so it is definitely assigned after the block; each
      // new lookup needs the same shape.
      id = R.id.m_app_logo;
      ImageView mAppLogo = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (mAppLogo == null) {
        break missingId;
      }

      id = R.id.m_appbar_back_button;
      ImageButton mAppbarBackButton = (ImageButton) ViewBindings.findChildViewById(rootView, id);
      if (mAppbarBackButton == null) {
        break missingId;
      }

      id = R.id.m_appbar_bookmark_button;
      ImageButton mAppbarBookmarkButton = (ImageButton) ViewBindings.findChildViewById(rootView, id);
      if (mAppbarBookmarkButton == null) {
        break missingId;
      }

      id = R.id.m_appbar_downloads_button;
      ImageButton mAppbarDownloadsButton = (ImageButton) ViewBindings.findChildViewById(rootView, id);
      if (mAppbarDownloadsButton == null) {
        break missingId;
      }

      id = R.id.m_appbar_notifications_button;
      ImageButton mAppbarNotificationsButton =
          (ImageButton) ViewBindings.findChildViewById(rootView, id);
      if (mAppbarNotificationsButton == null) {
        break missingId;
      }

      id = R.id.m_appbar_search_button;
      ImageButton mAppbarSearchButton = (ImageButton) ViewBindings.findChildViewById(rootView, id);
      if (mAppbarSearchButton == null) {
        break missingId;
      }

      id = R.id.m_appbar_settings_button;
      ImageButton mAppbarSettingsButton = (ImageButton) ViewBindings.findChildViewById(rootView, id);
      if (mAppbarSettingsButton == null) {
        break missingId;
      }

      id = R.id.m_appbar_share_button;
      ImageButton mAppbarShareButton = (ImageButton) ViewBindings.findChildViewById(rootView, id);
      if (mAppbarShareButton == null) {
        break missingId;
      }

      id = R.id.m_appbar_title;
      TextView mAppbarTitle = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (mAppbarTitle == null) {
        break missingId;
      }

      id = R.id.m_centered_app_logo;
      ImageView mCenteredAppLogo = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (mCenteredAppLogo == null) {
        break missingId;
      }

      // No id change here: the root is cast, not searched, so a wrong root type throws
      // ClassCastException instead of the missing-view exception.
      LinearLayout mTabbarContent = (LinearLayout) rootView;

      id = R.id.m_top_bar_miniplayer_container;
      LinearLayout mTopBarMiniplayerContainer =
          (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (mTopBarMiniplayerContainer == null) {
        break missingId;
      }

      id = R.id.top_bar_button_container;
      LinearLayout topBarButtonContainer = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (topBarButtonContainer == null) {
        break missingId;
      }

      id = R.id.top_bar_content_container;
      FrameLayout topBarContentContainer = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
      if (topBarContentContainer == null) {
        break missingId;
      }

      // The second cast of rootView returns the same object already stored in mTabbarContent.
      return new MButtonsTabbarContentBinding((LinearLayout) rootView, mAppLogo, mAppbarBackButton,
          mAppbarBookmarkButton, mAppbarDownloadsButton, mAppbarNotificationsButton,
          mAppbarSearchButton, mAppbarSettingsButton, mAppbarShareButton, mAppbarTitle,
          mCenteredAppLogo, mTabbarContent, mTopBarMiniplayerContainer, topBarButtonContainer,
          topBarContentContainer);
    }
    // Reached only through a break, with id naming the child whose lookup returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
