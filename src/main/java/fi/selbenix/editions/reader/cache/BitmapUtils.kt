/*
 * Decodes images from streams with BitmapFactory, either only their bounds or a downsampled bitmap
 * that may reuse memory from an ImageCache.
 */
package fi.selbenix.editions.reader.cache

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import fi.selbenix.common.IntSize
import java.io.BufferedInputStream
import java.io.InputStream

object BitmapUtils {
    @JvmStatic
    fun decodeSizeFromBitmapStream(inputStream: InputStream): IntSize {
        // The bounds-only pass returns no bitmap and leaves width and height in options; an
        // undecodable stream gives -1 for both.
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeStream(inputStream, null, options)
        return IntSize(options.outWidth, options.outHeight)
    }

    /**
     * Decodes the image at the largest power-of-two reduction that still covers
     * [reqWidth] x [reqHeight], reusing a bitmap of [cache] when one fits.
     */
    @JvmStatic
    fun decodeSampledBitmapFromFile(
        inputStream: InputStream,
        reqWidth: Int,
        reqHeight: Int,
        cache: ImageCache,
        optionsTemplate: BitmapFactory.Options?,
    ): Bitmap? {
        // Marks up to 1 MiB so the stream can be reset after the bounds pass; the header read must
        // stay within that mark for reset to work.
        val stream = BufferedInputStream(inputStream, 1 shl 20).apply { mark(1 shl 20) }
        val options = BitmapFactory.Options().apply {
            inPreferredConfig = optionsTemplate?.inPreferredConfig ?: Bitmap.Config.ARGB_8888
            inJustDecodeBounds = true
        }
        BitmapFactory.decodeStream(stream, null, options)
        stream.reset()
        var sample = 1
        // A 4000x3000 image for 1000x700: 2 gives 2000x1500, 4 gives 1000x750, 8 would give 500
        // wide, so sample stays 4.
        while (options.outWidth / (sample * 2) >= reqWidth && options.outHeight / (sample * 2) >= reqHeight) sample *= 2
        options.inSampleSize = sample
        options.inJustDecodeBounds = false
        options.inMutable = true
        options.inBitmap = cache.takeReusableBitmap(options)
        return try {
            BitmapFactory.decodeStream(stream, null, options)
        } catch (e: IllegalArgumentException) {
            stream.reset()
            options.inBitmap = null
            BitmapFactory.decodeStream(stream, null, options)
        }
    }
}
