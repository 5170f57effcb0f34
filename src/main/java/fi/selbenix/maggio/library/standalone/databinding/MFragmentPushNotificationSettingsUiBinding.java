/*
 * Binds the m_fragment_push_notification_settings_ui layout: a LinearLayout root, a close Button,
 * an inner LinearLayout, a SwitchCompat, a description TextView and a RecyclerView. bind looks up
 * five children by id in order and, in place of a sixth lookup, reuses the root itself for the
 * dark background field. Any child not found ends binding with an exception naming its id.
 * Otherwise the private constructor receives the root twice, once as rootView and once as
 * mPushNotificationSettingsUiDarkBackground.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import fi.selbenix.maggio.library.standalone.R;

import androidx.viewbinding.ViewBindings;

public final class MFragmentPushNotificationSettingsUiBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button mPushNotificationSettingsCloseButton;

  /**
   * This field refers to the very same object as rootView, so getRoot() and this field are
   * interchangeable. Changes made through one show in the other.
   */
  @NonNull
  public final LinearLayout mPushNotificationSettingsUiDarkBackground;

  /**
   * This view is found by id among the root's children, so it is a different view from rootView
   * despite the similar name.
   */
  @NonNull
  public final LinearLayout mPushNotificationSettingsUiRoot;

  @NonNull
  public final SwitchCompat pushNotificationsUiMasterSwitch;

  @NonNull
  public final TextView pushNotificationsUiTopicsDescription;

  @NonNull
  public final RecyclerView pushNotificationsUiTopicsList;

  private MFragmentPushNotificationSettingsUiBinding(@NonNull LinearLayout rootView,
      @NonNull Button mPushNotificationSettingsCloseButton,
      @NonNull LinearLayout mPushNotificationSettingsUiDarkBackground,
      @NonNull LinearLayout mPushNotificationSettingsUiRoot,
      @NonNull SwitchCompat pushNotificationsUiMasterSwitch,
      @NonNull TextView pushNotificationsUiTopicsDescription,
      @NonNull RecyclerView pushNotificationsUiTopicsList) {
    this.rootView = rootView;
    this.mPushNotificationSettingsCloseButton = mPushNotificationSettingsCloseButton;
    this.mPushNotificationSettingsUiDarkBackground = mPushNotificationSettingsUiDarkBackground;
    this.mPushNotificationSettingsUiRoot = mPushNotificationSettingsUiRoot;
    this.pushNotificationsUiMasterSwitch = pushNotificationsUiMasterSwitch;
    this.pushNotificationsUiTopicsDescription = pushNotificationsUiTopicsDescription;
    this.pushNotificationsUiTopicsList = pushNotificationsUiTopicsList;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MFragmentPushNotificationSettingsUiBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MFragmentPushNotificationSettingsUiBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is not attached during inflation, so the layout root is returned and given to
    // bind. It is added to parent only when attachToParent is true.
    View root = inflater.inflate(R.layout.m_fragment_push_notification_settings_ui, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MFragmentPushNotificationSettingsUiBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.m_push_notification_settings_close_button;
      Button mPushNotificationSettingsCloseButton = (Button) ViewBindings.findChildViewById(rootView, id);
      if (mPushNotificationSettingsCloseButton == null) {
        break missingId;
      }

      // The root view itself serves as the dark background.
      LinearLayout mPushNotificationSettingsUiDarkBackground = (LinearLayout) rootView;

      // The dark-background step assigns no id, so a failure from here on always reports one of
      // the four remaining lookup ids.
      id = R.id.m_push_notification_settings_ui_root;
      LinearLayout mPushNotificationSettingsUiRoot = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (mPushNotificationSettingsUiRoot == null) {
        break missingId;
      }

      id = R.id.push_notifications_ui_master_switch;
      SwitchCompat pushNotificationsUiMasterSwitch = (SwitchCompat) ViewBindings.findChildViewById(rootView, id);
      if (pushNotificationsUiMasterSwitch == null) {
        break missingId;
      }

      id = R.id.push_notifications_ui_topics_description;
      TextView pushNotificationsUiTopicsDescription = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (pushNotificationsUiTopicsDescription == null) {
        break missingId;
      }

      id = R.id.push_notifications_ui_topics_list;
      RecyclerView pushNotificationsUiTopicsList = (RecyclerView) ViewBindings.findChildViewById(rootView, id);
      if (pushNotificationsUiTopicsList == null) {
        break missingId;
      }

      // The first argument fills rootView and the third fills the dark background field, both with
      // the same object.
      return new MFragmentPushNotificationSettingsUiBinding(mPushNotificationSettingsUiDarkBackground,
          mPushNotificationSettingsCloseButton, mPushNotificationSettingsUiDarkBackground,
          mPushNotificationSettingsUiRoot, pushNotificationsUiMasterSwitch,
          pushNotificationsUiTopicsDescription, pushNotificationsUiTopicsList);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
