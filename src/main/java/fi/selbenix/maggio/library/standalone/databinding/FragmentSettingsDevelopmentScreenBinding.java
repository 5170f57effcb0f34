/*
 * Binds the development settings screen, a LinearLayout root holding a single ComposeView. With
 * only one required child, bind uses no labeled block and checks that view directly, throwing with
 * its resource name if it is absent.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.compose.ui.platform.ComposeView;
import androidx.viewbinding.ViewBinding;

import fi.selbenix.maggio.library.standalone.R;

import androidx.viewbinding.ViewBindings;

public final class FragmentSettingsDevelopmentScreenBinding implements ViewBinding {

  @NonNull private final LinearLayout rootView;

  @NonNull public final ComposeView composeView;

  private FragmentSettingsDevelopmentScreenBinding(@NonNull LinearLayout rootView,
      @NonNull ComposeView composeView) {
    this.rootView = rootView;
    this.composeView = composeView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSettingsDevelopmentScreenBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSettingsDevelopmentScreenBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_settings_development_screen, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSettingsDevelopmentScreenBinding bind(@NonNull View rootView) {
    // findChildViewById searches only beneath the root, so the ComposeView must be a descendant,
    // not the root itself.
    int id = R.id.compose_view;
    ComposeView composeView = (ComposeView) ViewBindings.findChildViewById(rootView, id);
    if (composeView == null) {
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    // The root cast comes after the lookup, so a root that is not a LinearLayout fails with
    // ClassCastException only once the ComposeView has been found.
    return new FragmentSettingsDevelopmentScreenBinding((LinearLayout) rootView, composeView);
  }
}
