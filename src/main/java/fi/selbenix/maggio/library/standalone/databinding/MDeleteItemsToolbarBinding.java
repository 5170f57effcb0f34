/*
 * Binds a delete-items toolbar layout: a root linear layout with four buttons and two nested
 * linear layouts named for the active and inactive edit states. inflate builds the tree and passes
 * it to bind. bind resolves each child by id in field order and builds the object only when all
 * six are found; otherwise it throws with the first absent id. mDeleteItemsToolbar is the root
 * itself, so it and getRoot return one object.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import fi.selbenix.maggio.library.standalone.R;

import androidx.viewbinding.ViewBindings;

@SuppressWarnings("rawtypes")
public final class MDeleteItemsToolbarBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Not looked up; bind casts the root into this field.
   */
  @NonNull
  public final LinearLayout mDeleteItemsToolbar;

  @NonNull
  public final Button mToolbarDeleteItemsButton;

  @NonNull
  public final Button mToolbarDeleteItemsDeleteButton;

  @NonNull
  public final Button mToolbarDeleteItemsDoneButton;

  @NonNull
  public final LinearLayout mToolbarDeleteItemsEditActive;

  @NonNull
  public final LinearLayout mToolbarDeleteItemsEditInactive;

  @NonNull
  public final Button mToolbarDeleteItemsSelectAllButton;

  /**
   * Four Button parameters sit next to each other, so a swapped argument compiles but binds the
   * wrong button. bind is the only caller and passes them in field order.
   */
  private MDeleteItemsToolbarBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout mDeleteItemsToolbar, @NonNull Button mToolbarDeleteItemsButton,
      @NonNull Button mToolbarDeleteItemsDeleteButton,
      @NonNull Button mToolbarDeleteItemsDoneButton,
      @NonNull LinearLayout mToolbarDeleteItemsEditActive,
      @NonNull LinearLayout mToolbarDeleteItemsEditInactive,
      @NonNull Button mToolbarDeleteItemsSelectAllButton) {
    this.rootView = rootView;
    this.mDeleteItemsToolbar = mDeleteItemsToolbar;
    this.mToolbarDeleteItemsButton = mToolbarDeleteItemsButton;
    this.mToolbarDeleteItemsDeleteButton = mToolbarDeleteItemsDeleteButton;
    this.mToolbarDeleteItemsDoneButton = mToolbarDeleteItemsDoneButton;
    this.mToolbarDeleteItemsEditActive = mToolbarDeleteItemsEditActive;
    this.mToolbarDeleteItemsEditInactive = mToolbarDeleteItemsEditInactive;
    this.mToolbarDeleteItemsSelectAllButton = mToolbarDeleteItemsSelectAllButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MDeleteItemsToolbarBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the root comes back detached and without layout parameters from a
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MDeleteItemsToolbarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // False keeps the result as the layout root rather than the parent. If attachToParent is true,
    // addView needs a non-null parent.
    View root = inflater.inflate(R.layout.m_delete_items_toolbar, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MDeleteItemsToolbarBinding bind(@NonNull View rootView) {
    // Looks up each required child in turn; on a miss, id holds the missing view's id.
    int id;
    missingId: {
      // Runs before any id is set, so a non-LinearLayout root throws ClassCastException here
      // rather than the missing-view exception.
      LinearLayout mDeleteItemsToolbar = (LinearLayout) rootView;

      // Every break follows an assignment to id, which is what lets the code after the block read
      // it. New lookups must keep that order.
      id = R.id.m_toolbar_delete_items_button;
      Button mToolbarDeleteItemsButton = (Button) ViewBindings.findChildViewById(rootView, id);
      if (mToolbarDeleteItemsButton == null) {
        break missingId;
      }

      id = R.id.m_toolbar_delete_items_delete_button;
      Button mToolbarDeleteItemsDeleteButton = (Button) ViewBindings.findChildViewById(rootView, id);
      if (mToolbarDeleteItemsDeleteButton == null) {
        break missingId;
      }

      id = R.id.m_toolbar_delete_items_done_button;
      Button mToolbarDeleteItemsDoneButton = (Button) ViewBindings.findChildViewById(rootView, id);
      if (mToolbarDeleteItemsDoneButton == null) {
        break missingId;
      }

      id = R.id.m_toolbar_delete_items_edit_active;
      LinearLayout mToolbarDeleteItemsEditActive =
          (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (mToolbarDeleteItemsEditActive == null) {
        break missingId;
      }

      // Example: a layout with the first four children but no inactive-state layout breaks here,
      // and the message names R.id.m_toolbar_delete_items_edit_inactive.
      id = R.id.m_toolbar_delete_items_edit_inactive;
      LinearLayout mToolbarDeleteItemsEditInactive =
          (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (mToolbarDeleteItemsEditInactive == null) {
        break missingId;
      }

      id = R.id.m_toolbar_delete_items_select_all_button;
      Button mToolbarDeleteItemsSelectAllButton = (Button) ViewBindings.findChildViewById(rootView, id);
      if (mToolbarDeleteItemsSelectAllButton == null) {
        break missingId;
      }

      return new MDeleteItemsToolbarBinding((LinearLayout) rootView, mDeleteItemsToolbar,
          mToolbarDeleteItemsButton, mToolbarDeleteItemsDeleteButton, mToolbarDeleteItemsDoneButton,
          mToolbarDeleteItemsEditActive, mToolbarDeleteItemsEditInactive,
          mToolbarDeleteItemsSelectAllButton);
    }
    // getResourceName gives the id's package-qualified name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
