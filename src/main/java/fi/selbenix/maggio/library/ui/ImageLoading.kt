/*
 * Loads remote images into ImageViews through the Picasso instance that Provider supplies
 * asynchronously. Requests are issued only once Provider.picasso.single emits. Images are decoded
 * as RGB_565, and a loading drawable shows until the load finishes, with an error drawable on
 * failure. displayResolution builds a DisplayResolution for the context's display. JvmName exposes
 * these top-level functions to Java as the class ImageLoading.
 */
@file:JvmName("ImageLoading")

package fi.selbenix.maggio.library.ui

import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.drawable.InsetDrawable
import android.widget.ImageView
import fi.selbenix.common.IntSize
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.common.utils.CompatUtils
import fi.selbenix.editions.reader.util.DisplayResolution
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.standalone.R

fun loadImageWithPlaceholders(url: String, imageView: ImageView) {
    Provider.picasso.single.subscribeBy { picassoProvider ->
        picassoProvider.picasso.load(url)
                .config(Bitmap.Config.RGB_565)
                .placeholder(R.drawable.image_loading_indicator)
                .error(R.drawable.image_loading_error)
                .into(imageView)
    }
}

/**
 * The sized variant centres the loading indicator inside the target box instead of stretching it.
 * For a 200x100 size and a 40x40 indicator, the insets are 80 left and right and 30 top and
 * bottom.
 */
fun loadImageWithPlaceholders(resources: Resources, url: String, size: IntSize, imageView: ImageView) {
    // If the indicator drawable cannot be resolved, the function returns without starting any
    // load.
    val placeholder = CompatUtils.getDrawableCompat(resources, R.drawable.image_loading_indicator)
            ?: return
    // Center the loading indicator within the target size
    val placeholderInset = InsetDrawable(
        placeholder,
        size.width / 2 - placeholder.intrinsicWidth / 2,
        size.height / 2 - placeholder.intrinsicHeight / 2,
        size.width / 2 - placeholder.intrinsicWidth / 2,
        size.height / 2 - placeholder.intrinsicHeight / 2,
    )

    Provider.picasso.single.subscribeBy { picassoProvider ->
        picassoProvider.picasso.load(url)
                .config(Bitmap.Config.RGB_565)
                .placeholder(placeholderInset)
                .error(R.drawable.image_loading_error)
                .into(imageView)
    }
}

fun displayResolution(context: Context): DisplayResolution {
    // Throws a NullPointerException if no display is available for this context.
    val display =  AndroidVersionUtils.display(context)!!
    return DisplayResolution(
        display,
        context
    )
}
