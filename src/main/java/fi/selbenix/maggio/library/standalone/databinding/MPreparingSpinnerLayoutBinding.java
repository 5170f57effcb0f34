/*
 * Wraps the preparing spinner layout, whose root FrameLayout is the only view it exposes; no
 * children are looked up, so bind succeeds for any non-null FrameLayout. Other bindings, such as
 * the grid issue item, call bind on an included view of this layout.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.selbenix.maggio.library.standalone.R;

public final class MPreparingSpinnerLayoutBinding {
  @NonNull
  private final FrameLayout rootView;

  private MPreparingSpinnerLayoutBinding(@NonNull FrameLayout rootView) {
    this.rootView = rootView;
  }

  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MPreparingSpinnerLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MPreparingSpinnerLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.m_preparing_spinner_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MPreparingSpinnerLayoutBinding bind(@NonNull View rootView) {
    // Without child lookups there is no missing-id path, so a null root is the one case rejected,
    // with its own message.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new MPreparingSpinnerLayoutBinding((FrameLayout) rootView);
  }
}
