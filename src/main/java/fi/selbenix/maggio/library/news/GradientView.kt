/*
 * A frame layout whose background is a single GradientDrawable that it keeps and reconfigures.
 * setGradient resolves each color variant for the color mode and sets the colors, with stop
 * positions where allowed. For the axial type it then maps the start and end layout points to one
 * of the eight drawable orientations.
 */
package fi.selbenix.maggio.library.news

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.widget.FrameLayout

import fi.selbenix.common.Log
import fi.selbenix.maggio.library.n3k.ColorMode
import fi.selbenix.maggio.library.n3k.DisplayColorVariants
import fi.selbenix.maggio.library.n3k.DisplayGradientType
import fi.selbenix.maggio.library.n3k.LayoutPoint

class GradientView(context: Context) : FrameLayout(context) {

    /**
     * Created once and reused by every setGradient call; init installs it as the background.
     */
    private val gradient = GradientDrawable()

    init {
        background = gradient
    }

    fun setGradient(
        startPoint: LayoutPoint,
        endPoint: LayoutPoint,
        type: DisplayGradientType,
        colors: List<DisplayColorVariants>,
        locations: List<Double>,
        colorMode: ColorMode
    ) {
        // mutate() keeps these changes from reaching other drawables that share this one's
        // constant state.
        gradient.mutate()

        val gradientColors = IntArray(colors.size)
        colors.forEachIndexed { index, displayColorVariants ->
            gradientColors[index] = displayColorVariants.color(colorMode)
        }
        // Stop positions need API 29 and must pair one to one with the colors; otherwise the
        // colors spread evenly, so three colors with two locations ignore the locations.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && locations.size == colors.size) {
            gradient.setColors(gradientColors, FloatArray(locations.size) { locations[it].toFloat() })
        } else {
            gradient.colors = gradientColors
        }

        // Only the axial case sets a gradient type and orientation here.
        when (type) {
            DisplayGradientType.AXIAL -> {
                gradient.gradientType = GradientDrawable.LINEAR_GRADIENT
                // Checks run in order and the first match wins. Corner pairs along one edge give
                // the straight orientation, so top-left to top-right gives LEFT_RIGHT, while
                // opposite corners give a diagonal. Unmatched pairs log a warning and fall back to
                // TOP_BOTTOM.
                val orientation = when {
                    startPoint.isTop && endPoint.isBottom -> GradientDrawable.Orientation.TOP_BOTTOM
                    startPoint.isTopLeft && endPoint.isBottomLeft -> GradientDrawable.Orientation.TOP_BOTTOM
                    startPoint.isTopRight && endPoint.isBottomRight -> GradientDrawable.Orientation.TOP_BOTTOM
                    startPoint.isTopRight && endPoint.isBottomLeft -> GradientDrawable.Orientation.TR_BL
                    startPoint.isRight && endPoint.isLeft -> GradientDrawable.Orientation.RIGHT_LEFT
                    startPoint.isTopRight && endPoint.isTopLeft -> GradientDrawable.Orientation.RIGHT_LEFT
                    startPoint.isBottomRight && endPoint.isBottomLeft -> GradientDrawable.Orientation.RIGHT_LEFT
                    startPoint.isBottomRight && endPoint.isTopLeft -> GradientDrawable.Orientation.BR_TL
                    startPoint.isBottom && endPoint.isTop -> GradientDrawable.Orientation.BOTTOM_TOP
                    startPoint.isBottomLeft && endPoint.isTopLeft -> GradientDrawable.Orientation.BOTTOM_TOP
                    startPoint.isBottomRight && endPoint.isTopRight -> GradientDrawable.Orientation.BOTTOM_TOP
                    startPoint.isBottomLeft && endPoint.isTopRight -> GradientDrawable.Orientation.BL_TR
                    startPoint.isLeft && endPoint.isRight -> GradientDrawable.Orientation.LEFT_RIGHT
                    startPoint.isTopLeft && endPoint.isTopRight -> GradientDrawable.Orientation.LEFT_RIGHT
                    startPoint.isBottomLeft && endPoint.isBottomRight -> GradientDrawable.Orientation.LEFT_RIGHT
                    startPoint.isTopLeft && endPoint.isBottomRight -> GradientDrawable.Orientation.TL_BR
                    else -> {
                        Log.warn("Unsupported gradient start: $startPoint end: $endPoint")
                        GradientDrawable.Orientation.TOP_BOTTOM
                    }
                }
                gradient.orientation = orientation
                background = gradient
            }
        }
    }
}
