/*
 * Binds the edition-bookmarks screen: a FrameLayout root with a RecyclerView, a text view using
 * the platform empty ID, and a nested delete-items toolbar binding. Its fields and lookup order
 * match the downloaded-editions binding. Both inflate overloads end in bind, which either returns
 * a fully populated binding or throws naming the first absent view.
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

public final class FragmentEditionBookmarksBinding implements ViewBinding {

  @NonNull private final FrameLayout rootView;

  @NonNull public final TextView empty;

  @NonNull public final MDeleteItemsToolbarBinding mDeleteItemsToolbar;

  @NonNull public final RecyclerView recyclerView;

  private FragmentEditionBookmarksBinding(@NonNull FrameLayout rootView, @NonNull TextView empty,
      @NonNull MDeleteItemsToolbarBinding mDeleteItemsToolbar,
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
  public static FragmentEditionBookmarksBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentEditionBookmarksBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_edition_bookmarks, parent, false);
    // Requires a non-null parent whenever attachToParent is true, because addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentEditionBookmarksBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Found by the platform ID android.R.id.empty, which the layout must declare in the android
      // namespace.
      id = android.R.id.empty;
      TextView empty = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (empty == null) {
        break missingId;
      }

      id = R.id.m_delete_items_toolbar;
      View mDeleteItemsToolbar = ViewBindings.findChildViewById(rootView, id);
      // Checked as a plain View first, so the nested bind below is reached only with a non-null
      // view.
      if (mDeleteItemsToolbar == null) {
        break missingId;
      }
      MDeleteItemsToolbarBinding binding_mDeleteItemsToolbar = MDeleteItemsToolbarBinding.bind(mDeleteItemsToolbar);

      id = R.id.recycler_view;
      // findChildViewById searches beneath the root, and with duplicate IDs it returns the first
      // match in child order.
      RecyclerView recyclerView = (RecyclerView) ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      return new FragmentEditionBookmarksBinding((FrameLayout) rootView, empty,
          binding_mDeleteItemsToolbar, recyclerView);
    }
    // Example: a layout lacking the recycler view leaves id at R.id.recycler_view, so the message
    // names that entry.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
