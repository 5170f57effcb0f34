/*
 * Binds the m_fragment_edition_opener layout: a FrameLayout root containing a close TextView, a
 * ProgressBar spinner and a cover whose views are exposed through a nested
 * MRecyclerGridItemIssueBinding. bind resolves the three ids in a fixed order, and it hands the
 * cover subtree to the nested binding's bind before looking for the spinner. Any missing id stops
 * the sequence and raises an exception naming it. inflate only creates the tree and then calls
 * bind.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.selbenix.maggio.library.standalone.R;

import androidx.viewbinding.ViewBindings;

public final class MFragmentEditionOpenerBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView editionOpenerCloseButton;

  /**
   * The cover's inner views are reached through a separate binding object rather than a single
   * View, so callers use editionOpenerCover's own fields.
   */
  @NonNull
  public final MRecyclerGridItemIssueBinding editionOpenerCover;

  @NonNull
  public final ProgressBar editionOpenerSpinner;

  private MFragmentEditionOpenerBinding(@NonNull FrameLayout rootView,
      @NonNull TextView editionOpenerCloseButton,
      @NonNull MRecyclerGridItemIssueBinding editionOpenerCover,
      @NonNull ProgressBar editionOpenerSpinner) {
    this.rootView = rootView;
    this.editionOpenerCloseButton = editionOpenerCloseButton;
    this.editionOpenerCover = editionOpenerCover;
    this.editionOpenerSpinner = editionOpenerSpinner;
  }

  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MFragmentEditionOpenerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MFragmentEditionOpenerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is inflated unattached so that the layout root, not the parent, reaches bind.
    // Attaching happens only through addView, and only when requested.
    View root = inflater.inflate(R.layout.m_fragment_edition_opener, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MFragmentEditionOpenerBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.edition_opener_close_button;
      TextView editionOpenerCloseButton = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (editionOpenerCloseButton == null) {
        break missingId;
      }

      id = R.id.edition_opener_cover;
      // This view is fetched as a plain View and handed on without a cast to the nested binding's
      // bind.
      View editionOpenerCover = ViewBindings.findChildViewById(rootView, id);
      if (editionOpenerCover == null) {
        break missingId;
      }
      // This runs before the spinner lookup, so a failure thrown while binding the cover surfaces
      // even when the spinner is also missing.
      MRecyclerGridItemIssueBinding bindingEditionOpenerCover = MRecyclerGridItemIssueBinding.bind(editionOpenerCover);

      id = R.id.edition_opener_spinner;
      ProgressBar editionOpenerSpinner = (ProgressBar) ViewBindings.findChildViewById(rootView, id);
      if (editionOpenerSpinner == null) {
        break missingId;
      }

      return new MFragmentEditionOpenerBinding((FrameLayout) rootView, editionOpenerCloseButton,
          bindingEditionOpenerCover, editionOpenerSpinner);
    }
    // This line is reached only by a break. id then holds whichever of the three ids was assigned
    // last, for example edition_opener_spinner when only the spinner is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
