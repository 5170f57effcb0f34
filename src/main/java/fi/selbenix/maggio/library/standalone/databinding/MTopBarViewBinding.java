/*
 * Binds a top bar: a LinearLayout root holding a FrameLayout content container and an included tab
 * bar layout. bind finds the container, then the tab bar view, and wraps the latter with
 * MButtonsTabbarContentBinding.bind before building the instance, so mTabbarContent is a nested
 * binding rather than a view. Any exception thrown by that nested bind passes out of this one
 * unchanged.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.selbenix.maggio.library.standalone.R;

import androidx.viewbinding.ViewBindings;

public final class MTopBarViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final FrameLayout mContentContainer;

  @NonNull
  public final MButtonsTabbarContentBinding mTabbarContent;

  private MTopBarViewBinding(@NonNull LinearLayout rootView,
      @NonNull FrameLayout mContentContainer,
      @NonNull MButtonsTabbarContentBinding mTabbarContent) {
    this.rootView = rootView;
    this.mContentContainer = mContentContainer;
    this.mTabbarContent = mTabbarContent;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MTopBarViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MTopBarViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent gives layout params only; attaching is done separately so the return is always
    // this binding.
    View root = inflater.inflate(R.layout.m_top_bar_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MTopBarViewBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing child view.
    int id;
    missingId: {
      id = R.id.m_content_container;
      FrameLayout mContentContainer = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
      if (mContentContainer == null) {
        break missingId;
      }

      id = R.id.m_tabbar_content;
      // Fetched as a plain View because it is the root of an included layout, whose own bind does
      // the casting.
      View mTabbarContent = ViewBindings.findChildViewById(rootView, id);
      if (mTabbarContent == null) {
        break missingId;
      }
      MButtonsTabbarContentBinding binding_mTabbarContent = MButtonsTabbarContentBinding.bind(mTabbarContent);

      return new MTopBarViewBinding((LinearLayout) rootView, mContentContainer,
          binding_mTabbarContent);
    }
    // Names the container or the tab bar, whichever lookup failed first; failures inside the
    // nested bind never reach this line.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
