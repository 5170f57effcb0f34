/*
 * Holds typed references to the views of the m_editions_section_header layout: a LinearLayout root
 * with an ImageView child and a TextView child. Both inflate overloads end in bind. bind looks
 * each child up by id and either builds the holder or throws an exception naming the first id it
 * could not find. Callers keep the instance and read its public fields instead of searching the
 * view tree again.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.selbenix.maggio.library.standalone.R;

import androidx.viewbinding.ViewBindings;

public final class MEditionsSectionHeaderBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView mSectionIndicator;

  @NonNull
  public final TextView mSectionTitle;

  private MEditionsSectionHeaderBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView mSectionIndicator, @NonNull TextView mSectionTitle) {
    this.rootView = rootView;
    this.mSectionIndicator = mSectionIndicator;
    this.mSectionTitle = mSectionTitle;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MEditionsSectionHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MEditionsSectionHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is always inflated with attachToRoot false, so the call returns the layout root
    // and not the parent. The parent only supplies layout params here, and the addView below does
    // the attaching. Passing attachToParent true with a null parent fails at addView.
    View root = inflater.inflate(R.layout.m_editions_section_header, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MEditionsSectionHeaderBinding bind(@NonNull View rootView) {
    int id;
    // Each step assigns id before its lookup, so a break leaves id holding the first missing view.
    // For example, with both children absent, the message names m_section_indicator.
    missingId: {
      id = R.id.m_section_indicator;
      ImageView mSectionIndicator = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (mSectionIndicator == null) {
        break missingId;
      }

      id = R.id.m_section_title;
      TextView mSectionTitle = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (mSectionTitle == null) {
        break missingId;
      }

      return new MEditionsSectionHeaderBinding((LinearLayout) rootView, mSectionIndicator,
          mSectionTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
