/*
 * Shows a list of news photos as swipeable pages, inflating one item view per page that holds a
 * zoomable photo and its caption. Picasso is obtained asynchronously through a Single, so each
 * page's image starts loading only once that Single succeeds. Tap, swipe-to-dismiss and
 * dismiss-progress events from each photo are forwarded to the constructor callbacks. While a
 * dismiss gesture is in progress, the caption fades out with it. The image URL comes from
 * imageUrlForPhotoGallery, which asks for a display-sized version when the photo allows scaling.
 */
package fi.selbenix.maggio.library.news.photogallery

import android.content.Context
import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.viewpager.widget.PagerAdapter

import com.squareup.picasso.Picasso

import fi.selbenix.common.Helpers
import fi.selbenix.common.rx.success
import fi.selbenix.common.ui.ScaledImageUrlProvider
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.news.model.NewsPhoto
import fi.selbenix.maggio.library.standalone.R
import io.reactivex.Single

import java.util.ArrayList

class PhotoGalleryPageAdapter(
    private val context: Context,
    private val photoGallery: ArrayList<NewsPhoto>,
    private val tapListener: () -> Unit,
    private val captionVisibility: () -> Int,
    private val dismissListener: () -> Unit,
    private val dismissProgressListener: (progress: Float) -> Unit
) : PagerAdapter() {

    private val layoutInflater: LayoutInflater = LayoutInflater.from(context)

    /**
     * Mapped from the shared provider's Single, so every load waits for the same upstream Picasso
     * and uses its photo-gallery instance.
     */
    private val picasso: Single<Picasso> =
        Provider.picasso.single.map { it.photoGalleryPicasso }

    override fun getCount(): Int {
        return photoGallery.size
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        // instantiateItem returns the inflated view itself as the page key, so an identity-style
        // comparison is enough here.
        return view == `object`
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view = layoutInflater.inflate(R.layout.m_photo_gallery_item, container, false)
        container.addView(view)

        val photoView: ZoomImageView = view.findViewById(R.id.m_gallery_photo)
        val captionContainer: FrameLayout = view.findViewById(R.id.m_gallery_photo_caption_container)
        val caption: TextView = view.findViewById(R.id.m_gallery_photo_caption)
        // Pages created while captions are hidden start fully transparent, matching the caption
        // state of pages that already exist.
        captionContainer.alpha = if (captionVisibility() == View.VISIBLE) 1f else 0f
        val item: NewsPhoto = photoGallery[position]

        photoView.setOnClickListener { tapListener() }
        photoView.setSwipeToDismissEnabled(true)
        photoView.setOnDismiss { dismissListener() }
        photoView.setDismissProgressListener {
            // Fades the caption only when captions are shown, so a hidden caption never reappears
            // mid-gesture; a progress of 0.25 gives alpha 0.75.
            if (captionVisibility() == View.VISIBLE) {
                captionContainer.alpha = 1f - it
            }
            dismissProgressListener(it)
        }
        loadImage(photoView, item)

        caption.text = item.caption
        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        // The cast holds because instantiateItem always returns the page's root view as its key.
        container.removeView(`object` as View)
    }

    private fun loadImage(imageView: ImageView, photo: NewsPhoto) {
        val imageUrl = imageUrlForPhotoGallery(context, photo)
        // RGB_565 drops alpha and halves bitmap memory (2 bytes per pixel instead of 4).
        picasso.success {
            it.load(imageUrl).config(Bitmap.Config.RGB_565).into(imageView)
        }
    }
}

fun imageUrlForPhotoGallery(context: Context, photo: NewsPhoto): String {
    // Photos that cannot be scaled are loaded from their raw URL unchanged.
    return if (photo.canScale) {
        val url = photo.url
        // Requests a square bound sized from the display's largest dimension in dp, multiplied by
        // the rounded-up density, using FIT mode so the whole photo fits inside it.
        val imageSize = Helpers.getSquaredMaxDisplayResolutionDP(context)
        val displayDensity = Helpers.getDisplayDpiScaleCeiled(context)
        val mode = ScaledImageUrlProvider.ScaledImageMode.FIT
        ScaledImageUrlProvider.scaledImageUrl(url, imageSize, displayDensity, mode)
    } else {
        photo.url
    }
}
