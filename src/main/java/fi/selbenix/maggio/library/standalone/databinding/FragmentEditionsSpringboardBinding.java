/*
 * Binds the editions springboard layout: a FrameLayout root with a SwipeRefreshLayout and a
 * RecyclerView. inflate builds the view tree detached, optionally adds it to the parent, and hands
 * it to bind. bind looks up the refresh container and then the list, throwing with the resource
 * name of the first one not found.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;

import fi.selbenix.maggio.library.standalone.R;

import androidx.viewbinding.ViewBindings;

public final class FragmentEditionsSpringboardBinding implements ViewBinding {

  @NonNull private final FrameLayout rootView;

  @NonNull public final SwipeRefreshLayout editionsRefreshContainer;

  @NonNull public final RecyclerView recyclerView;

  private FragmentEditionsSpringboardBinding(@NonNull FrameLayout rootView,
      @NonNull SwipeRefreshLayout editionsRefreshContainer, @NonNull RecyclerView recyclerView) {
    this.rootView = rootView;
    this.editionsRefreshContainer = editionsRefreshContainer;
    this.recyclerView = recyclerView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentEditionsSpringboardBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentEditionsSpringboardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_editions_springboard, parent, false);
    // A true attachToParent needs a non-null parent, since addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentEditionsSpringboardBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The refresh container is checked first, so if both views are missing only its ID is
      // reported.
      id = R.id.editions_refresh_container;
      // A child with this ID that is not a SwipeRefreshLayout fails this cast with
      // ClassCastException rather than the missing-view error.
      SwipeRefreshLayout editionsRefreshContainer = (SwipeRefreshLayout) ViewBindings.findChildViewById(rootView, id);
      if (editionsRefreshContainer == null) {
        break missingId;
      }

      id = R.id.recycler_view;
      RecyclerView recyclerView = (RecyclerView) ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      // The FrameLayout cast of the root happens only once both lookups have succeeded.
      return new FragmentEditionsSpringboardBinding((FrameLayout) rootView,
          editionsRefreshContainer, recyclerView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
