/*
 * Wraps the paywall meter strip layout so callers get its root LinearLayout, a separator view, a
 * button and a text view as typed fields. Both inflate overloads end in bind, which looks up each
 * child by id, casts it and fails fast if any is absent, so a returned instance always has every
 * field set. The mPaywallMeterStrip field and getRoot() refer to the same root object.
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

import fi.selbenix.maggio.library.standalone.R;

import androidx.viewbinding.ViewBindings;

public final class MPaywallMeterStripBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final View mPaywallMeterSeparator;

  @NonNull
  public final LinearLayout mPaywallMeterStrip;

  @NonNull
  public final Button mPaywallMeterStripButton;

  @NonNull
  public final TextView mPaywallMeterStripText;

  private MPaywallMeterStripBinding(@NonNull LinearLayout rootView,
      @NonNull View mPaywallMeterSeparator, @NonNull LinearLayout mPaywallMeterStrip,
      @NonNull Button mPaywallMeterStripButton, @NonNull TextView mPaywallMeterStripText) {
    this.rootView = rootView;
    this.mPaywallMeterSeparator = mPaywallMeterSeparator;
    this.mPaywallMeterStrip = mPaywallMeterStrip;
    this.mPaywallMeterStripButton = mPaywallMeterStripButton;
    this.mPaywallMeterStripText = mPaywallMeterStripText;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MPaywallMeterStripBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MPaywallMeterStripBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can build layout params for the root; attaching is
    // left to the next step, so attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.m_paywall_meter_strip, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MPaywallMeterStripBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing child view.
    int id;
    missingId: {
      id = R.id.m_paywall_meter_separator;
      View mPaywallMeterSeparator = ViewBindings.findChildViewById(rootView, id);
      if (mPaywallMeterSeparator == null) {
        break missingId;
      }

      // The strip is the root itself, so no lookup happens here; a root that is not a LinearLayout
      // fails at this cast with ClassCastException rather than with the missing-id error.
      LinearLayout mPaywallMeterStrip = (LinearLayout) rootView;

      id = R.id.m_paywall_meter_strip_button;
      Button mPaywallMeterStripButton = (Button) ViewBindings.findChildViewById(rootView, id);
      if (mPaywallMeterStripButton == null) {
        break missingId;
      }

      id = R.id.m_paywall_meter_strip_text;
      TextView mPaywallMeterStripText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (mPaywallMeterStripText == null) {
        break missingId;
      }

      return new MPaywallMeterStripBinding((LinearLayout) rootView, mPaywallMeterSeparator,
          mPaywallMeterStrip, mPaywallMeterStripButton, mPaywallMeterStripText);
    }
    // Turns the id of the first failed lookup into its full resource name, such as one ending in
    // id/m_paywall_meter_strip_button when the button is the first absent child.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
