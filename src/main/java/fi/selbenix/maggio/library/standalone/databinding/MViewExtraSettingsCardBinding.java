/*
 * Wraps the inflated extra-settings card layout, whose root is a FrameLayout, and exposes its four
 * required child views as typed fields. Callers either use an inflate method, which always ends in
 * bind, or call bind directly on a view tree they already hold. bind looks up each child by id in
 * a fixed order and constructs the binding only when all four are found, so an instance never
 * holds a missing view.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.selbenix.maggio.library.standalone.R;

import androidx.viewbinding.ViewBindings;

public final class MViewExtraSettingsCardBinding {
  /**
   * Returned by getRoot; bind casts the given view to FrameLayout, so any other root type fails
   * with ClassCastException.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout extraSettingsButtonContainer;

  @NonNull
  public final TextView extraSettingsTitle;

  @NonNull
  public final LinearLayout mExtraSettingsCardViewContainer;

  @NonNull
  public final TextView settingsItemGroupDescription;

  private MViewExtraSettingsCardBinding(@NonNull FrameLayout rootView,
      @NonNull LinearLayout extraSettingsButtonContainer, @NonNull TextView extraSettingsTitle,
      @NonNull LinearLayout mExtraSettingsCardViewContainer,
      @NonNull TextView settingsItemGroupDescription) {
    this.rootView = rootView;
    this.extraSettingsButtonContainer = extraSettingsButtonContainer;
    this.extraSettingsTitle = extraSettingsTitle;
    this.mExtraSettingsCardViewContainer = mExtraSettingsCardViewContainer;
    this.settingsItemGroupDescription = settingsItemGroupDescription;
  }

  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MViewExtraSettingsCardBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MViewExtraSettingsCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the root gets layout parameters suited to it; attaching is done
    // by hand below, and a true attachToParent with a null parent fails at addView.
    View root = inflater.inflate(R.layout.m_view_extra_settings_card, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MViewExtraSettingsCardBinding bind(@NonNull View rootView) {
    // The id of the last lookup is kept so that a missing view can be reported by name.
    int id;
    // A failed lookup breaks to the throw below with id still set to that view's id, so if the
    // title view is absent the message names extra_settings_title in the package:id/name form from
    // getResourceName. Lookups run in the order shown, so only the first missing view is reported.
    missingId: {
      id = R.id.extra_settings_button_container;
      LinearLayout extraSettingsButtonContainer = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (extraSettingsButtonContainer == null) {
        break missingId;
      }

      id = R.id.extra_settings_title;
      TextView extraSettingsTitle = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (extraSettingsTitle == null) {
        break missingId;
      }

      id = R.id.m_extra_settings_card_view_container;
      LinearLayout mExtraSettingsCardViewContainer = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (mExtraSettingsCardViewContainer == null) {
        break missingId;
      }

      id = R.id.settings_item_group_description;
      TextView settingsItemGroupDescription = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (settingsItemGroupDescription == null) {
        break missingId;
      }

      return new MViewExtraSettingsCardBinding((FrameLayout) rootView, extraSettingsButtonContainer,
          extraSettingsTitle, mExtraSettingsCardViewContainer, settingsItemGroupDescription);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
