/*
 * Turns a BlurHash string into a bitmap of any size. The first character gives the grid of colour
 * components and the second gives their scale. The next four characters give the base colour, and
 * each later pair of characters gives one more component. Every pixel sums all components weighted
 * by cosines of its position.
 */
package fi.selbenix.maggio.library.util

import android.graphics.Bitmap
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.withSign

/**
 * Decodes BlurHash placeholders (the blurred preview of an image sent with the feed) into bitmaps.
 */
object BlurHashDecoder {
    /**
     * The value of a digit is its index in this string, so there are 83 digits.
     */
    private const val CHARS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz#$%*+,-.:;=?@[]^_{|}~"

    /**
     * Reads text[from, to) as a base-83 number, most significant digit first. Any character
     * outside CHARS throws, and decode catches that and returns null.
     */
    private fun decode83(text: String, from: Int, to: Int): Int {
        var value = 0
        for (i in from until to) {
            val digit = CHARS.indexOf(text[i])
            if (digit < 0) throw IllegalArgumentException("Invalid BlurHash character")
            value = value * 83 + digit
        }
        return value
    }

    /**
     * Maps an 8-bit sRGB channel to linear light. For example, 255 gives 1.0.
     */
    private fun srgbToLinear(value: Int): Double {
        val v = value / 255.0
        return if (v <= 0.04045) v / 12.92 else ((v + 0.055) / 1.055).pow(2.4)
    }

    /**
     * Clamps to 0..1, maps back to sRGB and rounds by adding 0.5. For example, 1.0 gives 255.5,
     * which truncates to 255.
     */
    private fun linearToSrgb(value: Double): Int {
        val v = value.coerceIn(0.0, 1.0)
        return if (v <= 0.0031308) (v * 12.92 * 255 + 0.5).toInt() else ((1.055 * v.pow(1 / 2.4) - 0.055) * 255 + 0.5).toInt()
    }

    /**
     * Raises the magnitude and keeps the sign, so -0.5 with exponent 2 gives -0.25.
     */
    private fun signPow(value: Double, exp: Double) = Math.abs(value).pow(exp).withSign(value)

    /** Null for a malformed hash or an empty size. */
    fun decode(blurHash: String?, width: Int, height: Int, punch: Double = 1.0): Bitmap? {
        if (blurHash == null || blurHash.length < 6 || width <= 0 || height <= 0) return null
        return try {
            // For example, size 21 gives numX = 21 % 9 + 1 = 4 and numY = 21 / 9 + 1 = 3. That is
            // 12 components, so the hash must be 4 + 24 = 28 characters long.
            val size = decode83(blurHash, 0, 1)
            val numX = size % 9 + 1
            val numY = size / 9 + 1
            if (blurHash.length != 4 + 2 * numX * numY) return null
            // A scale digit of 0 gives 1/166 times punch, so a larger punch strengthens every
            // component other than the base colour.
            val maxAc = (decode83(blurHash, 1, 2) + 1) / 166.0 * punch
            val colors = Array(numX * numY) { i ->
                if (i == 0) {
                    val dc = decode83(blurHash, 2, 6)
                    doubleArrayOf(srgbToLinear(dc shr 16), srgbToLinear((dc shr 8) and 255), srgbToLinear(dc and 255))
                } else {
                    // Each channel is a digit 0..18 taken from the pair's value: red is ac / 361,
                    // green is (ac / 19) % 19 and blue is ac % 19. Digit 9 gives 0, and 18 gives
                    // 1.0 × maxAc.
                    val ac = decode83(blurHash, 4 + i * 2, 6 + i * 2)
                    doubleArrayOf(
                        signPow(((ac / (19 * 19)) - 9) / 9.0, 2.0) * maxAc,
                        signPow((((ac / 19) % 19) - 9) / 9.0, 2.0) * maxAc,
                        signPow(((ac % 19) - 9) / 9.0, 2.0) * maxAc,
                    )
                }
            }
            // Decoding takes width × height × numX × numY cosine products, so large sizes are
            // costly.
            val pixels = IntArray(width * height)
            for (y in 0 until height) {
                for (x in 0 until width) {
                    var r = 0.0
                    var g = 0.0
                    var b = 0.0
                    for (j in 0 until numY) {
                        for (i in 0 until numX) {
                            // When i = j = 0 the weight is always 1, so the base colour adds
                            // evenly to every pixel.
                            val basis = cos(PI * x * i / width) * cos(PI * y * j / height)
                            val color = colors[i + j * numX]
                            r += color[0] * basis
                            g += color[1] * basis
                            b += color[2] * basis
                        }
                    }
                    // Packs the pixel as opaque ARGB.
                    pixels[x + width * y] = (0xFF shl 24) or (linearToSrgb(r) shl 16) or (linearToSrgb(g) shl 8) or linearToSrgb(b)
                }
            }
            Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
        } catch (e: IllegalArgumentException) {
            null
        }
    }

    /**
     * Decodes the hash of the whole original image and cuts from it the part the scaled image
     * shows, so the placeholder lines up with the image that replaces it.
     */
    fun decodeScaling(blurHash: String?, width: Int, height: Int, dimensions: SkipScale.ScaleDimensions): Bitmap? {
        // Always decodes at 32×32, whatever size is asked for, and leaves the scaling to
        // SkipScale.
        val whole = decode(blurHash, 32, 32) ?: return null
        return SkipScale.cropAndResize(whole, dimensions.replacingSize(width, height))
    }
}
