/*
 * Binds the m_fragment_search_news layout: a LinearLayout root plus a second LinearLayout, a
 * Button, a SearchView, a NestedScrollView, a TouchInterceptorFrameLayout and a
 * SwipeRefreshLayout. inflate creates the tree and passes the root to bind. bind resolves six ids
 * in alphabetical order and builds the holder only when all are found. The first missing id aborts
 * with an exception naming it. Three of the fields have the same names, ids and types as in
 * MFragmentN3kListBinding.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.core.widget.NestedScrollView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import fi.selbenix.maggio.library.news.TouchInterceptorFrameLayout;
import fi.selbenix.maggio.library.standalone.R;

import androidx.viewbinding.ViewBindings;

public final class MFragmentSearchNewsBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final NestedScrollView mN3kContentScrollView;

  @NonNull
  public final TouchInterceptorFrameLayout mN3kContentView;

  @NonNull
  public final SwipeRefreshLayout mNewsListRefreshContainer;

  @NonNull
  public final Button mSearchCloseButton;

  /**
   * This field is typed as the androidx.appcompat SearchView. The layout must therefore use that
   * class and not android.widget.SearchView, or the cast in bind fails.
   */
  @NonNull
  public final SearchView mSearchNewsSearchView;

  /**
   * This view is looked up by its own id rather than being the root, so it is distinct from
   * rootView even though both are LinearLayouts.
   */
  @NonNull
  public final LinearLayout mSearchToolbar;

  private MFragmentSearchNewsBinding(@NonNull LinearLayout rootView,
      @NonNull NestedScrollView mN3kContentScrollView,
      @NonNull TouchInterceptorFrameLayout mN3kContentView,
      @NonNull SwipeRefreshLayout mNewsListRefreshContainer, @NonNull Button mSearchCloseButton,
      @NonNull SearchView mSearchNewsSearchView, @NonNull LinearLayout mSearchToolbar) {
    this.rootView = rootView;
    this.mN3kContentScrollView = mN3kContentScrollView;
    this.mN3kContentView = mN3kContentView;
    this.mNewsListRefreshContainer = mNewsListRefreshContainer;
    this.mSearchCloseButton = mSearchCloseButton;
    this.mSearchNewsSearchView = mSearchNewsSearchView;
    this.mSearchToolbar = mSearchToolbar;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MFragmentSearchNewsBinding inflate(@NonNull LayoutInflater inflater) {
    // Equivalent to inflate(inflater, null, false): no parent and no attachment.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MFragmentSearchNewsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false lets the inflater use the parent's layout params
    // while still returning the layout root for bind.
    View root = inflater.inflate(R.layout.m_fragment_search_news, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MFragmentSearchNewsBinding bind(@NonNull View rootView) {
    int id;
    // The lookups share one exit. For example, if m_search_close_button is absent, the first three
    // finds succeed, the fourth breaks out, and the message names m_search_close_button.
    missingId: {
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

      id = R.id.m_search_close_button;
      Button mSearchCloseButton = (Button) ViewBindings.findChildViewById(rootView, id);
      if (mSearchCloseButton == null) {
        break missingId;
      }

      id = R.id.m_search_news_search_view;
      SearchView mSearchNewsSearchView = (SearchView) ViewBindings.findChildViewById(rootView, id);
      if (mSearchNewsSearchView == null) {
        break missingId;
      }

      id = R.id.m_search_toolbar;
      LinearLayout mSearchToolbar = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (mSearchToolbar == null) {
        break missingId;
      }

      // Every argument has passed its null check by this point, so every public field of the
      // result is non-null. The cast requires a LinearLayout root.
      return new MFragmentSearchNewsBinding((LinearLayout) rootView, mN3kContentScrollView,
          mN3kContentView, mNewsListRefreshContainer, mSearchCloseButton, mSearchNewsSearchView,
          mSearchToolbar);
    }
    // The id is turned into a name only on failure, so a successful bind does no resource lookup
    // beyond the find calls.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
