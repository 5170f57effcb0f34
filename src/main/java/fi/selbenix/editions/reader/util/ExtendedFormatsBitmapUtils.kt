@file:JvmName("ExtendedFormatsBitmapUtils")

package fi.selbenix.editions.reader.util

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import fi.selbenix.common.IntSize
import fi.selbenix.common.Log
import fi.selbenix.editions.reader.cache.BitmapUtils
import fi.selbenix.editions.reader.cache.ImageCache
import java.io.IOException
import java.io.InputStream

// Bitmap helpers that handle formats beyond JPEG and PNG (AVIF)
// and otherwise delegate to [BitmapUtils].

/**
 * Determine bitmap dimensions from stream for any format we support.
 */
@Throws(IOException::class)
fun decodeSizeFromBitmapStream(filePath: String, inputStream: InputStream): IntSize {
    // The format is picked only by file extension, not by the stream contents.
    return if (isAvif(filePath)) {
        decodeAVIFSize(inputStream)
    } else {
        BitmapUtils.decodeSizeFromBitmapStream(inputStream)
    }
}

/**
 * Decode a sampled bitmap for any format we support.
 */
fun decodeSampledBitmapFromStream(
    filePath: String,
    inputStream: InputStream,
    reqWidth: Int,
    reqHeight: Int,
    cache: ImageCache,
    optionsTemplate: BitmapFactory.Options?
): Bitmap? {
    return if (isAvif(filePath)) {
        // RGB_565 is used when there is no template or no preferred config. The native decoder
        // gets the enum ordinal as colorFormat.
        val preferredConfig = optionsTemplate?.inPreferredConfig ?: Bitmap.Config.RGB_565
        try {
            // Catching Throwable also turns native decoder errors into a null result.
            decodeAVIF(inputStream, reqWidth, reqHeight, preferredConfig.ordinal)
        } catch (t: Throwable) {
            // some AVIF images fail to decode
            Log.warn(t)
            null
        }
    } else {
        BitmapUtils.decodeSampledBitmapFromFile(inputStream, reqWidth, reqHeight, cache, optionsTemplate)
    }
}

/**
 * Decode a sampled bitmap for AVIF only; returns null for other formats or when decoding fails.
 */
fun avifDecodeSampledBitmapFromStream(
    filePath: String,
    inputStream: InputStream,
    reqWidth: Int,
    reqHeight: Int,
): Bitmap? {
    return if (isAvif(filePath)) {
        try {
            // This path always decodes as RGB_565.
            decodeAVIF(inputStream, reqWidth, reqHeight, Bitmap.Config.RGB_565.ordinal)
        } catch (t: Throwable) {
            // some AVIF images fail to decode
            Log.warn(t)
            null
        }
    } else {
        null
    }
}

fun isAvif(filePath: String): Boolean {
    // The match is case-sensitive, so ".AVIF" is not treated as AVIF.
    return filePath.endsWith(".avif")
}

// Native AVIF decoding
external fun decodeAVIF(
    stream: InputStream,
    reqWidth: Int,
    reqHeight: Int,
    colorFormat: Int
): Bitmap?

external fun decodeAVIFSize(
    stream: InputStream
): IntSize
