/*
 * Binds the downloaded-editions screen: a FrameLayout root holding a RecyclerView, a text view
 * with the platform ID android.R.id.empty, and a nested delete-items toolbar binding. inflate
 * always inflates detached and attaches afterwards only on request. bind resolves the three
 * children in order and throws on the first one missing, so a returned binding has all fields
 * non-null.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import fi.selbenix.maggio.library.standalone.R;

import androidx.viewbinding.ViewBindings;

public final class FragmentDownloadedEditionsBinding implements ViewBinding {

  @NonNull private final FrameLayout rootView;

  @NonNull public final TextView empty;

  @NonNull public final MDeleteItemsToolbarBinding mDeleteItemsToolbar;

  @NonNull public final RecyclerView recyclerView;

  private FragmentDownloadedEditionsBinding(@NonNull FrameLayout rootView,
      @NonNull TextView empty, @NonNull MDeleteItemsToolbarBinding mDeleteItemsToolbar,
      @NonNull RecyclerView recyclerView) {
    this.rootView = rootView;
    this.empty = empty;
    this.mDeleteItemsToolbar = mDeleteItemsToolbar;
    this.recyclerView = recyclerView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentDownloadedEditionsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentDownloadedEditionsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_downloaded_editions, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentDownloadedEditionsBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Uses the framework's android.R.id.empty rather than an app ID, so the layout must declare
      // it in the android namespace.
      id = android.R.id.empty;
      TextView empty = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (empty == null) {
        break missingId;
      }

      id = R.id.m_delete_items_toolbar;
      View mDeleteItemsToolbar = ViewBindings.findChildViewById(rootView, id);
      if (mDeleteItemsToolbar == null) {
        break missingId;
      }
      // The toolbar view is wrapped in its own binding, so the field gives typed access to it
      // instead of the raw view.
      MDeleteItemsToolbarBinding binding_mDeleteItemsToolbar = MDeleteItemsToolbarBinding.bind(mDeleteItemsToolbar);

      id = R.id.recycler_view;
      RecyclerView recyclerView = (RecyclerView) ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      // The root is cast last; a root that is not a FrameLayout throws ClassCastException after
      // all lookups have passed.
      return new FragmentDownloadedEditionsBinding((FrameLayout) rootView, empty,
          binding_mDeleteItemsToolbar, recyclerView);
    }
    // id still holds whichever lookup failed; for the toolbar that is R.id.m_delete_items_toolbar.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
