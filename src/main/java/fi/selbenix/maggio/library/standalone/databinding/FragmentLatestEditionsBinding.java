/*
 * Binds the latest-editions screen. Its root is a SwipeRefreshLayoutScrollViewWrapper holding a
 * NestedScrollView, a ProgressBar, and a main group and two secondary groups, each with a
 * FrameLayout card and a LatestEditionsView; the secondary groups also have a title TextView. Both
 * inflate overloads end in bind, which treats the root as the refresh container and then resolves
 * ten children in a fixed order. The first absent child stops the lookups and raises a
 * NullPointerException carrying its resource name, so a returned binding has every field non-null.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;

import fi.selbenix.maggio.library.standalone.R;
import fi.selbenix.maggio.library.ui.editions.latesteditions.LatestEditionsView;
import fi.selbenix.maggio.library.ui.view.SwipeRefreshLayoutScrollViewWrapper;

import androidx.viewbinding.ViewBindings;

public final class FragmentLatestEditionsBinding implements ViewBinding {

  @NonNull private final SwipeRefreshLayoutScrollViewWrapper rootView;

  /**
   * Same object as rootView; bind casts the root rather than searching for it among the children.
   */
  @NonNull public final SwipeRefreshLayoutScrollViewWrapper mIssuesRefreshContainer;

  @NonNull public final NestedScrollView mLatestIssuesScrollView;

  @NonNull public final ProgressBar mLoading;

  @NonNull public final FrameLayout mainIssuesCardView;

  @NonNull public final LatestEditionsView mainIssuesView;

  @NonNull public final FrameLayout secondaryDateIssuesCardView;

  @NonNull public final TextView secondaryDateIssuesTitle;

  @NonNull public final LatestEditionsView secondaryDateIssuesView;

  @NonNull public final FrameLayout secondaryIssuesCardView;

  @NonNull public final TextView secondaryIssuesTitle;

  @NonNull public final LatestEditionsView secondaryIssuesView;

  private FragmentLatestEditionsBinding(@NonNull SwipeRefreshLayoutScrollViewWrapper rootView,
      @NonNull SwipeRefreshLayoutScrollViewWrapper mIssuesRefreshContainer,
      @NonNull NestedScrollView mLatestIssuesScrollView, @NonNull ProgressBar mLoading,
      @NonNull FrameLayout mainIssuesCardView, @NonNull LatestEditionsView mainIssuesView,
      @NonNull FrameLayout secondaryDateIssuesCardView,
      @NonNull TextView secondaryDateIssuesTitle,
      @NonNull LatestEditionsView secondaryDateIssuesView,
      @NonNull FrameLayout secondaryIssuesCardView, @NonNull TextView secondaryIssuesTitle,
      @NonNull LatestEditionsView secondaryIssuesView) {
    this.rootView = rootView;
    this.mIssuesRefreshContainer = mIssuesRefreshContainer;
    this.mLatestIssuesScrollView = mLatestIssuesScrollView;
    this.mLoading = mLoading;
    this.mainIssuesCardView = mainIssuesCardView;
    this.mainIssuesView = mainIssuesView;
    this.secondaryDateIssuesCardView = secondaryDateIssuesCardView;
    this.secondaryDateIssuesTitle = secondaryDateIssuesTitle;
    this.secondaryDateIssuesView = secondaryDateIssuesView;
    this.secondaryIssuesCardView = secondaryIssuesCardView;
    this.secondaryIssuesTitle = secondaryIssuesTitle;
    this.secondaryIssuesView = secondaryIssuesView;
  }

  @Override
  @NonNull
  public SwipeRefreshLayoutScrollViewWrapper getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentLatestEditionsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentLatestEditionsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated with attachToRoot false, so the inflater only takes layout params from the parent;
    // the attach, if requested, happens in the next step.
    View root = inflater.inflate(R.layout.fragment_latest_editions, parent, false);
    if (attachToParent) {
      // Needs a non-null parent whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentLatestEditionsBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The root must itself be a SwipeRefreshLayoutScrollViewWrapper; any other root type throws
      // ClassCastException before any child lookup runs.
      SwipeRefreshLayoutScrollViewWrapper mIssuesRefreshContainer = (SwipeRefreshLayoutScrollViewWrapper) rootView;

      // Each required lookup stores its ID in id first, so a break leaves id naming the view that
      // was missing.
      id = R.id.m_latest_issues_scroll_view;
      NestedScrollView mLatestIssuesScrollView = (NestedScrollView) ViewBindings.findChildViewById(rootView, id);
      if (mLatestIssuesScrollView == null) {
        break missingId;
      }

      id = R.id.m_loading;
      ProgressBar mLoading = (ProgressBar) ViewBindings.findChildViewById(rootView, id);
      if (mLoading == null) {
        break missingId;
      }

      id = R.id.main_issues_card_view;
      FrameLayout mainIssuesCardView = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
      if (mainIssuesCardView == null) {
        break missingId;
      }

      id = R.id.main_issues_view;
      // LatestEditionsView is a custom view class; a child with this ID of another type throws
      // ClassCastException here instead of the missing-view error.
      LatestEditionsView mainIssuesView = (LatestEditionsView) ViewBindings.findChildViewById(rootView, id);
      if (mainIssuesView == null) {
        break missingId;
      }

      // The secondary-date group is resolved before the secondary group, so with both absent the
      // message names secondary_date_issues_card_view.
      id = R.id.secondary_date_issues_card_view;
      FrameLayout secondaryDateIssuesCardView = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
      if (secondaryDateIssuesCardView == null) {
        break missingId;
      }

      id = R.id.secondary_date_issues_title;
      TextView secondaryDateIssuesTitle = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (secondaryDateIssuesTitle == null) {
        break missingId;
      }

      id = R.id.secondary_date_issues_view;
      LatestEditionsView secondaryDateIssuesView = (LatestEditionsView) ViewBindings.findChildViewById(rootView, id);
      if (secondaryDateIssuesView == null) {
        break missingId;
      }

      id = R.id.secondary_issues_card_view;
      FrameLayout secondaryIssuesCardView = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
      if (secondaryIssuesCardView == null) {
        break missingId;
      }

      id = R.id.secondary_issues_title;
      TextView secondaryIssuesTitle = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (secondaryIssuesTitle == null) {
        break missingId;
      }

      id = R.id.secondary_issues_view;
      // Last lookup; passing it means all ten children were found.
      LatestEditionsView secondaryIssuesView = (LatestEditionsView) ViewBindings.findChildViewById(rootView, id);
      if (secondaryIssuesView == null) {
        break missingId;
      }

      // The root appears twice in this call, once as rootView and once as mIssuesRefreshContainer.
      return new FragmentLatestEditionsBinding((SwipeRefreshLayoutScrollViewWrapper) rootView,
          mIssuesRefreshContainer, mLatestIssuesScrollView, mLoading, mainIssuesCardView,
          mainIssuesView, secondaryDateIssuesCardView, secondaryDateIssuesTitle,
          secondaryDateIssuesView, secondaryIssuesCardView, secondaryIssuesTitle,
          secondaryIssuesView);
    }
    // Example: if secondary_issues_title is absent, id holds R.id.secondary_issues_title and the
    // thrown message ends with that resource's full name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
