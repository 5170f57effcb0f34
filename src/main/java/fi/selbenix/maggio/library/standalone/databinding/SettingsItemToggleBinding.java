/*
 * Binds the settings toggle item layout, a FrameLayout with a title, a description and a
 * MultiToggle, to typed public fields. Views reach bind either from inflate, which inflates that
 * layout first, or directly from a caller. bind looks up the three children in a fixed order and
 * throws a NullPointerException naming the first missing id, so each field of a returned binding
 * refers to a found view.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.selbenix.maggio.library.standalone.R;
import fi.selbenix.maggio.library.ui.view.MultiToggle;

import androidx.viewbinding.ViewBindings;

public final class SettingsItemToggleBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView settingsItemToggleDescription;

  @NonNull
  public final TextView settingsItemToggleTitle;

  /**
   * The view found under this id must be a MultiToggle, or the cast in bind throws
   * ClassCastException.
   */
  @NonNull
  public final MultiToggle settingsItemToggleToggle;

  private SettingsItemToggleBinding(@NonNull FrameLayout rootView,
      @NonNull TextView settingsItemToggleDescription, @NonNull TextView settingsItemToggleTitle,
      @NonNull MultiToggle settingsItemToggleToggle) {
    this.rootView = rootView;
    this.settingsItemToggleDescription = settingsItemToggleDescription;
    this.settingsItemToggleTitle = settingsItemToggleTitle;
    this.settingsItemToggleToggle = settingsItemToggleToggle;
  }

  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SettingsItemToggleBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SettingsItemToggleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach false gives the root layout parameters from parent; the
    // one-argument inflate passes null and false, so its root stays detached.
    View root = inflater.inflate(R.layout.settings_item_toggle, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SettingsItemToggleBinding bind(@NonNull View rootView) {
    // The id of the last lookup is kept so that a missing view can be reported by name.
    int id;
    // The description is checked before title and toggle, so when it is missing the message names
    // settings_item_toggle_description even if the others are missing too.
    missingId: {
      id = R.id.settings_item_toggle_description;
      TextView settingsItemToggleDescription = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (settingsItemToggleDescription == null) {
        break missingId;
      }

      id = R.id.settings_item_toggle_title;
      TextView settingsItemToggleTitle = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (settingsItemToggleTitle == null) {
        break missingId;
      }

      id = R.id.settings_item_toggle_toggle;
      MultiToggle settingsItemToggleToggle = (MultiToggle) ViewBindings.findChildViewById(rootView, id);
      if (settingsItemToggleToggle == null) {
        break missingId;
      }

      return new SettingsItemToggleBinding((FrameLayout) rootView, settingsItemToggleDescription,
          settingsItemToggleTitle, settingsItemToggleToggle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
