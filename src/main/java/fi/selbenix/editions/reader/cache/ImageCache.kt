package fi.selbenix.editions.reader.cache

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.lang.ref.SoftReference

/**
 * Bitmaps no longer shown, kept so that decoding can reuse their memory.
 */
class ImageCache {
    private val reusable = mutableSetOf<SoftReference<Bitmap>>()

    @Synchronized
    fun addReusableBitmap(bitmap: Bitmap) {
        if (bitmap.isMutable) reusable.add(SoftReference(bitmap))
    }

    /** A kept bitmap large enough for what [options] (after a bounds pass) will decode, taken out. */
    @Synchronized
    fun takeReusableBitmap(options: BitmapFactory.Options): Bitmap? {
        val sample = maxOf(options.inSampleSize, 1)
        val needed = (options.outWidth / sample) * (options.outHeight / sample) * 4
        val iterator = reusable.iterator()
        while (iterator.hasNext()) {
            val bitmap = iterator.next().get()
            if (bitmap == null || bitmap.isRecycled) {
                iterator.remove()
            } else if (bitmap.allocationByteCount >= needed) {
                iterator.remove()
                return bitmap
            }
        }
        return null
    }
}
