/*
 * Wraps an inflated miniplayer layout, a LinearLayout holding a play/pause button, a progress bar
 * and a title, and exposes those views as fields. Callers either inflate the layout through
 * inflate, which hands the result to bind, or call bind on a view they already have. bind finds
 * every child by its id before the private constructor runs, so a built instance always holds all
 * three views.
 */
package fi.selbenix.booklibraryui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fi.selbenix.booklibraryui.R;

/** Holds typed references to the views of the booklibraryui_miniplayer layout. */
public final class BooklibraryuiMiniplayerBinding implements ViewBinding {

  @NonNull private final LinearLayout rootView;

  @NonNull public final ImageButton booklibraryuiMiniplayerPlayPause;

  @NonNull public final ProgressBar booklibraryuiMiniplayerProgress;

  @NonNull public final TextView booklibraryuiMiniplayerTitle;

  private BooklibraryuiMiniplayerBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton booklibraryuiMiniplayerPlayPause,
      @NonNull ProgressBar booklibraryuiMiniplayerProgress,
      @NonNull TextView booklibraryuiMiniplayerTitle) {
    this.rootView = rootView;
    this.booklibraryuiMiniplayerPlayPause = booklibraryuiMiniplayerPlayPause;
    this.booklibraryuiMiniplayerProgress = booklibraryuiMiniplayerProgress;
    this.booklibraryuiMiniplayerTitle = booklibraryuiMiniplayerTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BooklibraryuiMiniplayerBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's layout parameters from the XML are not applied by the inflater.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BooklibraryuiMiniplayerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is inflated unattached and added by hand afterwards, so the root view is what
    // gets bound either way; when attachToParent is true, parent must be non-null.
    View root = inflater.inflate(R.layout.booklibraryui_miniplayer, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BooklibraryuiMiniplayerBinding bind(@NonNull View rootView) {
    int id;
    // Each id is stored before its lookup, so breaking out of this block leaves id naming the
    // first view that was not found.
    missingId: {
      id = R.id.booklibraryui_miniplayer_play_pause;
      ImageButton playPause = (ImageButton) ViewBindings.findChildViewById(rootView, id);
      if (playPause == null) {
        break missingId;
      }

      id = R.id.booklibraryui_miniplayer_progress;
      ProgressBar progress = (ProgressBar) ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.booklibraryui_miniplayer_title;
      TextView title = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the layout's root is not a LinearLayout.
      return new BooklibraryuiMiniplayerBinding((LinearLayout) rootView, playPause, progress, title);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
