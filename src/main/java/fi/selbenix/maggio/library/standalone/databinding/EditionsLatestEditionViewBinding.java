/*
 * Binds the latest-edition layout: a cover image, title and description text views, a button, a
 * loading frame, a nested preparing-spinner binding, and a divider view that may be null. inflate
 * always inflates without attaching, optionally adds the root to the parent, and then hands it to
 * bind. bind resolves the children in a fixed order and stops at the first missing required one,
 * throwing with that view's resource name. The divider is looked up with no check, so when it is
 * absent the field is null.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import fi.selbenix.maggio.library.standalone.R;

import androidx.viewbinding.ViewBindings;

public final class EditionsLatestEditionViewBinding implements ViewBinding {

  @NonNull private final LinearLayout rootView;

  /**
   * Null when no child carries the divider ID; callers must check before use.
   */
  @Nullable public final View divider;

  @NonNull public final FrameLayout issueLoadingProgress;

  /**
   * Wraps the spinner view found in this layout in its own binding instead of exposing the raw
   * view.
   */
  @NonNull public final MPreparingSpinnerLayoutBinding issuePreparingSpinner;

  @NonNull public final ImageView latestEditionCover;

  @NonNull public final TextView latestEditionDescription;

  @NonNull public final Button latestEditionDownloadReadButton;

  @NonNull public final TextView latestEditionTitle;

  private EditionsLatestEditionViewBinding(@NonNull LinearLayout rootView, @Nullable View divider,
      @NonNull FrameLayout issueLoadingProgress,
      @NonNull MPreparingSpinnerLayoutBinding issuePreparingSpinner,
      @NonNull ImageView latestEditionCover, @NonNull TextView latestEditionDescription,
      @NonNull Button latestEditionDownloadReadButton, @NonNull TextView latestEditionTitle) {
    this.rootView = rootView;
    this.divider = divider;
    this.issueLoadingProgress = issueLoadingProgress;
    this.issuePreparingSpinner = issuePreparingSpinner;
    this.latestEditionCover = latestEditionCover;
    this.latestEditionDescription = latestEditionDescription;
    this.latestEditionDownloadReadButton = latestEditionDownloadReadButton;
    this.latestEditionTitle = latestEditionTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static EditionsLatestEditionViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static EditionsLatestEditionViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.editions_latest_edition_view, parent, false);
    if (attachToParent) {
      // Requires a non-null parent when attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static EditionsLatestEditionViewBinding bind(@NonNull View rootView) {
    // Holds the ID of the lookup in progress, so the error after a break names the first required
    // view that was missing.
    int id;
    missingId: {
      // The divider is optional and may be absent from the layout.
      View divider = ViewBindings.findChildViewById(rootView, R.id.divider);

      // Lookups run in this order; if several views are absent, only the first one reached is
      // reported.
      id = R.id.issue_loading_progress;
      FrameLayout issueLoadingProgress = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
      if (issueLoadingProgress == null) {
        break missingId;
      }

      id = R.id.issue_preparing_spinner;
      // Kept as a plain View here; it becomes a nested binding only after the null check passes.
      View issuePreparingSpinner = ViewBindings.findChildViewById(rootView, id);
      if (issuePreparingSpinner == null) {
        break missingId;
      }
      // Reached only with a non-null view, so the nested bind never receives a null root.
      MPreparingSpinnerLayoutBinding binding_issuePreparingSpinner = MPreparingSpinnerLayoutBinding.bind(issuePreparingSpinner);

      id = R.id.latest_edition_cover;
      ImageView latestEditionCover = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (latestEditionCover == null) {
        break missingId;
      }

      id = R.id.latest_edition_description;
      TextView latestEditionDescription = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (latestEditionDescription == null) {
        break missingId;
      }

      id = R.id.latest_edition_download_read_button;
      Button latestEditionDownloadReadButton = (Button) ViewBindings.findChildViewById(rootView, id);
      if (latestEditionDownloadReadButton == null) {
        break missingId;
      }

      id = R.id.latest_edition_title;
      TextView latestEditionTitle = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (latestEditionTitle == null) {
        break missingId;
      }

      // The root is cast to LinearLayout last, so a root of another type fails with
      // ClassCastException only after every lookup has succeeded.
      return new EditionsLatestEditionViewBinding((LinearLayout) rootView, divider,
          issueLoadingProgress, binding_issuePreparingSpinner, latestEditionCover,
          latestEditionDescription, latestEditionDownloadReadButton, latestEditionTitle);
    }
    // Example: if latest_edition_title is absent, id still holds R.id.latest_edition_title and the
    // message ends with that resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
