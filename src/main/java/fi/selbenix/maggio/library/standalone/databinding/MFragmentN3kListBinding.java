/*
 * Binds the m_fragment_n3k_list layout, whose FrameLayout root holds a NestedScrollView, a
 * SwipeRefreshLayout, a plain FrameLayout and three TouchInterceptorFrameLayout views. inflate
 * builds the tree and passes its root to bind. bind fetches the six children by id one after
 * another and passes them, with the root, to the private constructor. A missing child ends binding
 * with an exception naming its id, so no partly filled holder is created. The ids
 * m_n3k_content_scroll_view, m_n3k_content_view and m_news_list_refresh_container are also bound,
 * with the same types, by MFragmentSearchNewsBinding.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import fi.selbenix.maggio.library.news.TouchInterceptorFrameLayout;
import fi.selbenix.maggio.library.standalone.R;

import androidx.viewbinding.ViewBindings;

public final class MFragmentN3kListBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * Three fields share the TouchInterceptorFrameLayout type, so only their ids tell them apart.
   * Swapping those ids in the layout would swap which view each field refers to, with no error
   * raised.
   */
  @NonNull
  public final TouchInterceptorFrameLayout mAlternateViewContainer;

  @NonNull
  public final NestedScrollView mN3kContentScrollView;

  @NonNull
  public final TouchInterceptorFrameLayout mN3kContentView;

  @NonNull
  public final SwipeRefreshLayout mNewsListRefreshContainer;

  @NonNull
  public final TouchInterceptorFrameLayout mStickyContentView;

  @NonNull
  public final FrameLayout mStickyViewContainer;

  /**
   * The constructor is private, so the only way to get an instance is through bind, which has
   * already checked every argument for null.
   */
  private MFragmentN3kListBinding(@NonNull FrameLayout rootView,
      @NonNull TouchInterceptorFrameLayout mAlternateViewContainer,
      @NonNull NestedScrollView mN3kContentScrollView,
      @NonNull TouchInterceptorFrameLayout mN3kContentView,
      @NonNull SwipeRefreshLayout mNewsListRefreshContainer,
      @NonNull TouchInterceptorFrameLayout mStickyContentView,
      @NonNull FrameLayout mStickyViewContainer) {
    this.rootView = rootView;
    this.mAlternateViewContainer = mAlternateViewContainer;
    this.mN3kContentScrollView = mN3kContentScrollView;
    this.mN3kContentView = mN3kContentView;
    this.mNewsListRefreshContainer = mNewsListRefreshContainer;
    this.mStickyContentView = mStickyContentView;
    this.mStickyViewContainer = mStickyViewContainer;
  }

  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MFragmentN3kListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MFragmentN3kListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is inflated unattached so the layout root, not the parent, comes back. When
    // attachToParent is true the root is added manually, which needs a non-null parent.
    View root = inflater.inflate(R.layout.m_fragment_n3k_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MFragmentN3kListBinding bind(@NonNull View rootView) {
    int id;
    // Each step assigns id before its lookup, so leaving the block at any break keeps the id of
    // the view that was not found. For example, if only m_sticky_view_container is missing, five
    // lookups succeed first and the message names that last id.
    missingId: {
      id = R.id.m_alternate_view_container;
      // The cast assumes the view with this id is a TouchInterceptorFrameLayout. A view of another
      // type with the same id raises ClassCastException rather than the missing-view exception.
      TouchInterceptorFrameLayout mAlternateViewContainer = (TouchInterceptorFrameLayout) ViewBindings.findChildViewById(rootView, id);
      if (mAlternateViewContainer == null) {
        break missingId;
      }

      id = R.id.m_n3k_content_scroll_view;
      NestedScrollView mN3kContentScrollView = (NestedScrollView) ViewBindings.findChildViewById(rootView, id);
      if (mN3kContentScrollView == null) {
        break missingId;
      }

      id = R.id.m_n3k_content_view;
      TouchInterceptorFrameLayout mN3kContentView = (TouchInterceptorFrameLayout) ViewBindings.findChildViewById(rootView, id);
      if (mN3kContentView == null) {
        break missingId;
      }

      id = R.id.m_news_list_refresh_container;
      SwipeRefreshLayout mNewsListRefreshContainer = (SwipeRefreshLayout) ViewBindings.findChildViewById(rootView, id);
      if (mNewsListRefreshContainer == null) {
        break missingId;
      }

      id = R.id.m_sticky_content_view;
      TouchInterceptorFrameLayout mStickyContentView = (TouchInterceptorFrameLayout) ViewBindings.findChildViewById(rootView, id);
      if (mStickyContentView == null) {
        break missingId;
      }

      id = R.id.m_sticky_view_container;
      FrameLayout mStickyViewContainer = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
      if (mStickyViewContainer == null) {
        break missingId;
      }

      return new MFragmentN3kListBinding((FrameLayout) rootView, mAlternateViewContainer,
          mN3kContentScrollView, mN3kContentView, mNewsListRefreshContainer, mStickyContentView,
          mStickyViewContainer);
    }
    // getResourceName converts the integer id into its full resource name for the message. The
    // exception thrown is a NullPointerException even though nothing was dereferenced.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
