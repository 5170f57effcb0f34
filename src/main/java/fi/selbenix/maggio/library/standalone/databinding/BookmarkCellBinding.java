/*
 * Inflates or wraps the bookmark cell layout and exposes its views as typed fields. Both inflate
 * overloads end in bind. bind looks up each required child by ID in a fixed order, casts it, and
 * throws at the first one absent, so a returned binding has every field set. The root fills two
 * slots: it is the private root returned by getRoot and also the public card wrapper.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import fi.selbenix.maggio.library.standalone.R;

import androidx.viewbinding.ViewBindings;

public final class BookmarkCellBinding implements ViewBinding {

  @NonNull private final LinearLayout rootView;

  /**
   * Same object as rootView; bind casts the root itself instead of searching for a child with this
   * role.
   */
  @NonNull public final LinearLayout mCardViewWrapper;

  @NonNull public final ImageView mImage;

  @NonNull public final RelativeLayout mInfoArea;

  @NonNull public final TextView mName;

  @NonNull public final TextView mProgressText;

  @NonNull public final LinearLayout mSelectedIssueOverlay;

  private BookmarkCellBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout mCardViewWrapper, @NonNull ImageView mImage,
      @NonNull RelativeLayout mInfoArea, @NonNull TextView mName, @NonNull TextView mProgressText,
      @NonNull LinearLayout mSelectedIssueOverlay) {
    this.rootView = rootView;
    this.mCardViewWrapper = mCardViewWrapper;
    this.mImage = mImage;
    this.mInfoArea = mInfoArea;
    this.mName = mName;
    this.mProgressText = mProgressText;
    this.mSelectedIssueOverlay = mSelectedIssueOverlay;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BookmarkCellBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BookmarkCellBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can build layout params for the root; attaching is
    // left to the following step.
    View root = inflater.inflate(R.layout.bookmark_cell, parent, false);
    if (attachToParent) {
      // When attachToParent is true the parent must be non-null, since addView is called on it
      // directly.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BookmarkCellBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The wrapper is the root view, so the root must be a LinearLayout or this cast throws
      // ClassCastException before any lookup runs.
      LinearLayout cardViewWrapper = (LinearLayout) rootView;

      // id is set before each lookup so that, after a break, it still names the view that was not
      // found.
      id = R.id.m_image;
      ImageView mImage = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (mImage == null) {
        break missingId;
      }

      id = R.id.m_info_area;
      RelativeLayout mInfoArea = (RelativeLayout) ViewBindings.findChildViewById(rootView, id);
      if (mInfoArea == null) {
        break missingId;
      }

      id = R.id.m_name;
      TextView mName = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (mName == null) {
        break missingId;
      }

      id = R.id.m_progress_text;
      TextView mProgressText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (mProgressText == null) {
        break missingId;
      }

      id = R.id.m_selected_issue_overlay;
      LinearLayout mSelectedIssueOverlay = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (mSelectedIssueOverlay == null) {
        break missingId;
      }

      return new BookmarkCellBinding((LinearLayout) rootView, cardViewWrapper, mImage, mInfoArea,
          mName, mProgressText, mSelectedIssueOverlay);
    }
    // Turns the failed ID into its full resource name, in the package:type/entry form, for the
    // exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
