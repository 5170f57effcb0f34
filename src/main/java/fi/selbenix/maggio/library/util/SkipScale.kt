/*
 * Computes how to scale an image for a requested display size and can apply that crop and resize
 * to a bitmap. skipscale multiplies the request by a clamped pixel ratio, then picks the output
 * size and source region by mode: boundingBox keeps the aspect ratio, while cropBox, cropOrigin
 * and selectSpan cut a centred region of the target aspect. The resulting ScaleDimensions is in
 * original-image coordinates and is meant to be passed to cropAndResize.
 */
package fi.selbenix.maggio.library.util

import android.graphics.Bitmap
import android.graphics.Rect
import android.graphics.RectF
import kotlin.math.roundToInt

object SkipScale {

    enum class Mode {
        STRETCH, FIT, CROP
    }

    /**
     * Output size is width×height; the source region runs from sourceX,sourceY up to the end edges
     * sourceX2,sourceY2, measured against originalWidth×originalHeight.
     */
    data class ScaleDimensions(
        val originalWidth: Int,
        val originalHeight: Int,
        val width: Int,
        val height: Int,
        val sourceX: Int,
        val sourceY: Int,
        val sourceX2: Int,
        val sourceY2: Int
    )
    {

        /**
         * Keeps the source region and changes only the output size, so the same crop can be
         * rendered at another resolution.
         */
        fun replacingSize(width: Int, height: Int): ScaleDimensions {
            return copy(width = width, height = height)
        }
    }
    /**
     * Turns the region into fractions of the original size and applies them to the bitmap's own
     * size, so the bitmap may be a resized copy: x 50..350 of a 400-wide original on an 800-wide
     * bitmap becomes 100..700. The crop is then scaled to width×height with filtering.
     */
    fun cropAndResize(image: Bitmap, dimensions: ScaleDimensions): Bitmap {
        val sourceWidth = dimensions.sourceX2 - dimensions.sourceX
        val sourceHeight = dimensions.sourceY2 - dimensions.sourceY

        val sourceRect = RectF(
            dimensions.sourceX.toFloat() / dimensions.originalWidth,
            dimensions.sourceY.toFloat() / dimensions.originalHeight,
            (dimensions.sourceX + sourceWidth).toFloat() / dimensions.originalWidth,
            (dimensions.sourceY + sourceHeight).toFloat() / dimensions.originalHeight
        )

        val originalRect = Rect(
            (image.width * sourceRect.left).toInt(),
            (image.height * sourceRect.top).toInt(),
            (image.width * sourceRect.right).toInt(),
            (image.height * sourceRect.bottom).toInt()
        )

        // Crop the image
        val croppedBitmap = Bitmap.createBitmap(image, originalRect.left, originalRect.top, originalRect.width(), originalRect.height())

        // Resize the cropped image to the desired dimensions
        return Bitmap.createScaledBitmap(croppedBitmap, dimensions.width, dimensions.height, true)
    }


     fun skipscale(originalWidth: Int, originalHeight: Int, width: Int, height: Int, dpr: Int = 0, mode: Mode = Mode.FIT, centerX: Double = 0.0, centerY: Double = 0.0, maxPixelRatio: Int = 0): ScaleDimensions {
// In crop mode, a centerX or centerY of 0.0 (e.g. never set) defaults to 0.5
val cX = if (mode == Mode.CROP && centerX == 0.0) 0.5 else centerX
val cY = if (mode == Mode.CROP && centerY == 0.0) 0.5 else centerY

// A dpr of 0 or less becomes 1; a positive maxPixelRatio caps it, otherwise there is no upper cap.
val devicePixelRatio = dpr.coerceIn(1, if (maxPixelRatio > 0) maxPixelRatio else Int.MAX_VALUE)

var scaledWidth = width * devicePixelRatio
var scaledHeight = height * devicePixelRatio

var croppedWidth: Int
var croppedHeight: Int
var cropX = 0
var cropY = 0
val sourceX2: Int
val sourceY2: Int

when (mode) {
    // Each axis is capped on its own, so the aspect ratio may change but the output never exceeds
    // the original.
    Mode.STRETCH -> {
        croppedWidth = originalWidth
        croppedHeight = originalHeight
        if (scaledWidth > croppedWidth) scaledWidth = croppedWidth
        if (scaledHeight > croppedHeight) scaledHeight = croppedHeight
        sourceX2 = croppedWidth
        sourceY2 = croppedHeight
    }
    Mode.FIT -> {
        val box = boundingBox(scaledWidth, scaledHeight, originalWidth, originalHeight)
        scaledWidth = box.first
        scaledHeight = box.second
        croppedWidth = originalWidth
        croppedHeight = originalHeight
        sourceX2 = croppedWidth
        sourceY2 = croppedHeight
    }
    // If the request is larger than the crop box on either axis, both sides fall back to the crop
    // size, so cropped content is never upscaled.
    Mode.CROP -> {
        val cropBox = cropBox(scaledWidth, scaledHeight, originalWidth, originalHeight)
        croppedWidth = cropBox.first
        croppedHeight = cropBox.second
        if (scaledWidth > croppedWidth || scaledHeight > croppedHeight) {
            scaledWidth = croppedWidth
            scaledHeight = croppedHeight
        }
        val cropOrigin = cropOrigin(croppedWidth, croppedHeight, originalWidth, originalHeight, cX, cY)
        cropX = cropOrigin.first
        cropY = cropOrigin.second
        sourceX2 = cropX + croppedWidth
        sourceY2 = cropY + croppedHeight
    }
}

return ScaleDimensions(
    originalWidth = originalWidth,
    originalHeight = originalHeight,
    width = scaledWidth,
    height = scaledHeight,
    sourceX = cropX,
    sourceY = cropY,
    sourceX2 = sourceX2,
    sourceY2 = sourceY2
)
}



     /**
      * A zero limit or one above the original falls back to the original size. Cross-multiplying
      * compares aspect ratios and shrinks the longer side: 200×200 on a 400×300 original gives
      * 80000 > 60000, so height becomes 60000/400 = 150, giving 200×150.
      */
     fun boundingBox(maxWidth: Int, maxHeight: Int, originalWidth: Int, originalHeight: Int): Pair<Int, Int> {
// If we don't know the max dimensions, scale to original ones
var width = if (maxWidth == 0 || maxWidth > originalWidth) originalWidth else maxWidth
var height = if (maxHeight == 0 || maxHeight > originalHeight) originalHeight else maxHeight

val originalProduct = originalWidth * height
val requestedProduct = width * originalHeight

if (originalProduct > requestedProduct) {
    height = (requestedProduct.toDouble() / originalWidth).roundToInt()
} else {
    width = (originalProduct.toDouble() / originalHeight).roundToInt()
}

return Pair(width, height)
}


     /**
      * Example: a 100×100 request on a 400×300 original has aspect 1, below 1.33, so the box fits
      * the height and becomes 300×300.
      */
     fun cropBox(cropWidth: Int, cropHeight: Int, originalWidth: Int, originalHeight: Int): Pair<Int, Int> {
// The crop box is fitted within the original dimensions
val maxWidth = originalWidth.toDouble()
val maxHeight = originalHeight.toDouble()

// Calculate the aspect ratios of the crop dimensions and original image
val cropAspectRatio = cropWidth.toDouble() / cropHeight
val originalAspectRatio = maxWidth / maxHeight

val (width, height) = if (originalAspectRatio > cropAspectRatio) {
    // Original image is wider than the target, so fit to height
    maxHeight * cropAspectRatio to maxHeight
} else {
    // Original image is taller than the target, so fit to width
    maxWidth to maxWidth / cropAspectRatio
}

return Pair(width.roundToInt(), height.roundToInt())
}


     /**
      * Offsets only the axis that has slack, horizontal if the crop is narrower than the original,
      * so the 300×300 crop of a 400×300 image at centre 0.5 starts at (50, 0).
      */
     fun cropOrigin(croppedWidth: Int, croppedHeight: Int, originalWidth: Int, originalHeight: Int, centerX: Double, centerY: Double): Pair<Int, Int> {
return if (croppedWidth < originalWidth) {
    val x = selectSpan(croppedWidth, originalWidth, centerX)
    Pair(x, 0)
} else {
    val y = selectSpan(croppedHeight, originalHeight, centerY)
    Pair(0, y)
}
}

     fun selectSpan(croppedLength: Int, originalLength: Int, centerPoint: Double): Int {
// centerPoint is a fraction of the full length, so 0.5 × 400 − 300/2 gives 50, which the coercion
// below keeps within 0..100.
val origin = centerPoint * originalLength - croppedLength / 2.0
// Coerce the origin between 0 and the maximum possible value
val validOrigin = origin.coerceIn(0.0, (originalLength - croppedLength).toDouble()).roundToInt()
return validOrigin
}

}
