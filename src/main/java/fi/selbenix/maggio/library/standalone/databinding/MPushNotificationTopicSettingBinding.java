/*
 * Binds one push notification topic row: a description TextView and a SwitchCompat inside a
 * LinearLayout root. inflate creates the row from the m_push_notification_topic_setting layout,
 * optionally adds it to a parent, and passes it to bind. bind requires both children, checking the
 * description before the switch, and builds the instance only when both are present, so neither
 * field is ever null.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;

import fi.selbenix.maggio.library.standalone.R;

import androidx.viewbinding.ViewBindings;

public final class MPushNotificationTopicSettingBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView pushNotificationTopicDescription;

  @NonNull
  public final SwitchCompat pushNotificationTopicSwitch;

  private MPushNotificationTopicSettingBinding(@NonNull LinearLayout rootView,
      @NonNull TextView pushNotificationTopicDescription,
      @NonNull SwitchCompat pushNotificationTopicSwitch) {
    this.rootView = rootView;
    this.pushNotificationTopicDescription = pushNotificationTopicDescription;
    this.pushNotificationTopicSwitch = pushNotificationTopicSwitch;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MPushNotificationTopicSettingBinding inflate(@NonNull LayoutInflater inflater) {
    // Convenience form for a row the caller will attach later; no layout params come from a
    // parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MPushNotificationTopicSettingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params only; the row is added below if requested, and the method
    // returns this binding rather than the parent.
    View root = inflater.inflate(R.layout.m_push_notification_topic_setting, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MPushNotificationTopicSettingBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing child view.
    int id;
    missingId: {
      id = R.id.push_notification_topic_description;
      TextView pushNotificationTopicDescription = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (pushNotificationTopicDescription == null) {
        break missingId;
      }

      id = R.id.push_notification_topic_switch;
      // If the switch id belongs to a view of another class, this cast throws ClassCastException
      // rather than reporting a missing view.
      SwitchCompat pushNotificationTopicSwitch = (SwitchCompat) ViewBindings.findChildViewById(rootView, id);
      if (pushNotificationTopicSwitch == null) {
        break missingId;
      }

      return new MPushNotificationTopicSettingBinding((LinearLayout) rootView,
          pushNotificationTopicDescription, pushNotificationTopicSwitch);
    }
    // The resource name is looked up only on failure, so a successful bind never touches
    // Resources.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
