/*
 * Binds one photo gallery page: a ZoomImageView, a caption TextView and the FrameLayout holding
 * the caption, under a RelativeLayout root. Callers inflate it from the m_photo_gallery_item
 * layout or bind an existing view; bind checks the photo, then the caption, then its container,
 * and throws on the first missing one with that id's resource name.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.selbenix.maggio.library.news.photogallery.ZoomImageView;
import fi.selbenix.maggio.library.standalone.R;

import androidx.viewbinding.ViewBindings;

public final class MPhotoGalleryItemBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ZoomImageView mGalleryPhoto;

  @NonNull
  public final TextView mGalleryPhotoCaption;

  @NonNull
  public final FrameLayout mGalleryPhotoCaptionContainer;

  private MPhotoGalleryItemBinding(@NonNull RelativeLayout rootView,
      @NonNull ZoomImageView mGalleryPhoto, @NonNull TextView mGalleryPhotoCaption,
      @NonNull FrameLayout mGalleryPhotoCaptionContainer) {
    this.rootView = rootView;
    this.mGalleryPhoto = mGalleryPhoto;
    this.mGalleryPhotoCaption = mGalleryPhotoCaption;
    this.mGalleryPhotoCaptionContainer = mGalleryPhotoCaptionContainer;
  }

  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MPhotoGalleryItemBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent the root is inflated without layout params from a container and left
    // unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MPhotoGalleryItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent lets the inflater size the root for that container while attaching stays
    // with the next step, which needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.m_photo_gallery_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MPhotoGalleryItemBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing child view.
    int id;
    missingId: {
      id = R.id.m_gallery_photo;
      // Each found view is cast to the field type, so a view with the right id but another class
      // throws ClassCastException instead of the missing-view error.
      ZoomImageView mGalleryPhoto = (ZoomImageView) ViewBindings.findChildViewById(rootView, id);
      if (mGalleryPhoto == null) {
        break missingId;
      }

      id = R.id.m_gallery_photo_caption;
      TextView mGalleryPhotoCaption = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (mGalleryPhotoCaption == null) {
        break missingId;
      }

      id = R.id.m_gallery_photo_caption_container;
      FrameLayout mGalleryPhotoCaptionContainer = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
      if (mGalleryPhotoCaptionContainer == null) {
        break missingId;
      }

      return new MPhotoGalleryItemBinding((RelativeLayout) rootView, mGalleryPhoto,
          mGalleryPhotoCaption, mGalleryPhotoCaptionContainer);
    }
    // A failed lookup leaves id holding the last id tried, so the message names exactly the child
    // that was absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
