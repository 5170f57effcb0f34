/*
 * Binds a scroll indicator: a RelativeLayout root plus two plain views, the indicator and its
 * background. bind looks up the indicator and then the background, and only after both are found
 * reuses the root as mTopScrollBar, so that field and getRoot() are the same object. Both inflate
 * overloads build the view from the m_scroll_indicator_view layout before calling bind.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.selbenix.maggio.library.standalone.R;

import androidx.viewbinding.ViewBindings;

public final class MScrollIndicatorViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final View mScrollIndicator;

  @NonNull
  public final View mScrollIndicatorBackground;

  @NonNull
  public final RelativeLayout mTopScrollBar;

  private MScrollIndicatorViewBinding(@NonNull RelativeLayout rootView,
      @NonNull View mScrollIndicator, @NonNull View mScrollIndicatorBackground,
      @NonNull RelativeLayout mTopScrollBar) {
    this.rootView = rootView;
    this.mScrollIndicator = mScrollIndicator;
    this.mScrollIndicatorBackground = mScrollIndicatorBackground;
    this.mTopScrollBar = mTopScrollBar;
  }

  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MScrollIndicatorViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MScrollIndicatorViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.m_scroll_indicator_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MScrollIndicatorViewBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing child view.
    int id;
    missingId: {
      id = R.id.m_scroll_indicator;
      // Kept as a plain View, so any view class with this id is accepted and no cast can fail.
      View mScrollIndicator = ViewBindings.findChildViewById(rootView, id);
      if (mScrollIndicator == null) {
        break missingId;
      }

      id = R.id.m_scroll_indicator_background;
      View mScrollIndicatorBackground = ViewBindings.findChildViewById(rootView, id);
      if (mScrollIndicatorBackground == null) {
        break missingId;
      }

      // The root needs no lookup; a root that is not a RelativeLayout throws ClassCastException
      // here rather than the missing-id error.
      RelativeLayout mTopScrollBar = (RelativeLayout) rootView;

      return new MScrollIndicatorViewBinding((RelativeLayout) rootView, mScrollIndicator,
          mScrollIndicatorBackground, mTopScrollBar);
    }
    // Reached only when one of the two lookups fails; id then holds that child's id, so the
    // message names either the indicator or the background.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
