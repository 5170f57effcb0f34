/*
 * Binds the library activity layout to typed references: the root coordinator layout, a bottom
 * navigation bar, two frame layouts and a swipe-refresh layout. Both inflate methods build the
 * view tree and hand its root to bind, and bind can also be called on a root inflated elsewhere.
 * bind looks up every child by id and calls the private constructor only after all four are found,
 * so each public field is non-null for the object's life. A missing child ends in an exception
 * naming its id.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import fi.selbenix.maggio.library.standalone.R;

import androidx.viewbinding.ViewBindings;

@SuppressWarnings("rawtypes")
public final class MActivityLibraryBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final BottomNavigationView mBottomNavigationBar;

  @NonNull
  public final FrameLayout mLibraryContentView;

  @NonNull
  public final FrameLayout mLibraryFragmentContainer;

  @NonNull
  public final SwipeRefreshLayout mRemoteDataLoadingIndicator;

  private MActivityLibraryBinding(@NonNull CoordinatorLayout rootView,
      @NonNull BottomNavigationView mBottomNavigationBar,
      @NonNull FrameLayout mLibraryContentView, @NonNull FrameLayout mLibraryFragmentContainer,
      @NonNull SwipeRefreshLayout mRemoteDataLoadingIndicator) {
    this.rootView = rootView;
    this.mBottomNavigationBar = mBottomNavigationBar;
    this.mLibraryContentView = mLibraryContentView;
    this.mLibraryFragmentContainer = mLibraryFragmentContainer;
    this.mRemoteDataLoadingIndicator = mRemoteDataLoadingIndicator;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MActivityLibraryBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent, so the root is built without layout parameters from a container and is
    // left detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MActivityLibraryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // False is passed so the inflater returns the layout's own root rather than the parent, and
    // attaching is done by hand afterwards. If attachToParent is true, parent must be non-null, or
    // addView throws a NullPointerException.
    View root = inflater.inflate(R.layout.m_activity_library, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MActivityLibraryBinding bind(@NonNull View rootView) {
    // Looks up each required child in turn; on a miss, id holds the missing view's id.
    int id;
    // Each failed lookup breaks out of this labelled block with id still naming the view it
    // sought. Only a pass that finds all four reaches the return inside the block.
    missingId: {
      id = R.id.m_bottom_navigation_bar;
      BottomNavigationView mBottomNavigationBar =
          (BottomNavigationView) ViewBindings.findChildViewById(rootView, id);
      if (mBottomNavigationBar == null) {
        break missingId;
      }

      id = R.id.m_library_content_view;
      FrameLayout mLibraryContentView = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
      if (mLibraryContentView == null) {
        break missingId;
      }

      id = R.id.m_library_fragment_container;
      FrameLayout mLibraryFragmentContainer = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
      if (mLibraryFragmentContainer == null) {
        break missingId;
      }

      id = R.id.m_remote_data_loading_indicator;
      SwipeRefreshLayout mRemoteDataLoadingIndicator =
          (SwipeRefreshLayout) ViewBindings.findChildViewById(rootView, id);
      if (mRemoteDataLoadingIndicator == null) {
        break missingId;
      }

      return new MActivityLibraryBinding((CoordinatorLayout) rootView, mBottomNavigationBar,
          mLibraryContentView, mLibraryFragmentContainer, mRemoteDataLoadingIndicator);
    }
    // For example, a layout that has the navigation bar but no content view leaves id at
    // R.id.m_library_content_view, and the message ends with that id's package-qualified name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
