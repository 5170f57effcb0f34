/*
 * Binds the m_fragment_editions_product layout to typed fields: an empty-state TextView, a
 * SwipeRefreshLayout, a loading ProgressBar and a RecyclerView under a FrameLayout root. Both
 * inflate overloads end in bind, which looks the four children up in order and builds the holder
 * only when all are found. The first missing id aborts binding with a NullPointerException naming
 * that id. Because the constructor is private and called only after these checks, a holder never
 * has null fields.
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
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import fi.selbenix.maggio.library.standalone.R;

import androidx.viewbinding.ViewBindings;

public final class MFragmentEditionsProductBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView mEmpty;

  @NonNull
  public final SwipeRefreshLayout mIssuesRefreshContainer;

  @NonNull
  public final ProgressBar mLoading;

  @NonNull
  public final RecyclerView mRecyclerView;

  private MFragmentEditionsProductBinding(@NonNull FrameLayout rootView, @NonNull TextView mEmpty,
      @NonNull SwipeRefreshLayout mIssuesRefreshContainer, @NonNull ProgressBar mLoading,
      @NonNull RecyclerView mRecyclerView) {
    this.rootView = rootView;
    this.mEmpty = mEmpty;
    this.mIssuesRefreshContainer = mIssuesRefreshContainer;
    this.mLoading = mLoading;
    this.mRecyclerView = mRecyclerView;
  }

  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MFragmentEditionsProductBinding inflate(@NonNull LayoutInflater inflater) {
    // Shorthand for inflating with no parent, so the root gets no layout params from a container
    // and is not attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MFragmentEditionsProductBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so that inflate returns the layout root. When attachToParent is true,
    // the root is added to parent afterwards, which requires parent to be non-null.
    View root = inflater.inflate(R.layout.m_fragment_editions_product, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MFragmentEditionsProductBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in the order m_empty, m_issues_refresh_container, m_loading, m_recycler_view. If
    // m_loading and m_recycler_view are both absent, id is m_loading when the block is left, and
    // that is the name reported.
    missingId: {
      id = R.id.m_empty;
      TextView mEmpty = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (mEmpty == null) {
        break missingId;
      }

      id = R.id.m_issues_refresh_container;
      SwipeRefreshLayout mIssuesRefreshContainer = (SwipeRefreshLayout) ViewBindings.findChildViewById(rootView, id);
      if (mIssuesRefreshContainer == null) {
        break missingId;
      }

      id = R.id.m_loading;
      ProgressBar mLoading = (ProgressBar) ViewBindings.findChildViewById(rootView, id);
      if (mLoading == null) {
        break missingId;
      }

      id = R.id.m_recycler_view;
      RecyclerView mRecyclerView = (RecyclerView) ViewBindings.findChildViewById(rootView, id);
      if (mRecyclerView == null) {
        break missingId;
      }

      // The unchecked cast expects the inflated root to be a FrameLayout.
      return new MFragmentEditionsProductBinding((FrameLayout) rootView, mEmpty,
          mIssuesRefreshContainer, mLoading, mRecyclerView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
