/*
 * Builds intermediate layout states between two LayoutInfo snapshots for animation.
 * interpolateLayoutInfo pairs items by index and blends offset, rect, padding, snapping points,
 * zIndex and zoom through an injectable (start, end, fraction) function, which defaults to linear.
 * The ids and skip flags come from the initial items, and every field that is not blended comes
 * from the final info.
 */
package fi.selbenix.editions.reader.editions.compose

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import kotlin.math.pow

/**
 * Obtains a interpolated [LayoutInfo] between an initial one and a final one.
 *
 * @param initialLayoutInfo the first [LayoutInfo] used in the interpolation.
 * @param finalLayoutInfo the final [LayoutInfo] used in the interpolation.
 * @param fraction a value between 0 and 1 that indicates the degree of interpolation from the initial to the final layout info.
 * @param interpolationFunction the transition type between the two [Float] values illustrated by an easing function.
 * @param isGridTransition indicates if the transition progress is interpolated as well.
 */
internal fun interpolateLayoutInfo(
    initialLayoutInfo: LayoutInfo,
    finalLayoutInfo: LayoutInfo,
    fraction: Float,
    interpolationFunction: (Float, Float, Float) -> Float = ::linearInterpolation,
    isGridTransition: Boolean = false,
): LayoutInfo {
    val newOffset = interpolateOffset(
        initialOffset = initialLayoutInfo.offsetState.value,
        finalOffset = finalLayoutInfo.offsetState.value,
        fraction = fraction,
        interpolationFunction = interpolationFunction,
    )

    // Items are matched by position, so the final list must hold at least as many attributes as
    // the initial one or indexing throws; extra final items are dropped.
    val interpolatedAttributes = initialLayoutInfo.attributes
        .mapIndexed { index, initialAttributes ->

            val finalAttributes = finalLayoutInfo.attributes[index]

            val rect = interpolateRect(
                initialRect = initialAttributes.rect,
                finalRect = finalAttributes.rect,
                fraction = fraction,
                interpolationFunction = interpolationFunction,
            )

            val padding = interpolatePadding(
                initialPadding = initialAttributes.padding,
                finalPadding = finalAttributes.padding,
                fraction = fraction,
                interpolationFunction = interpolationFunction,
            )

            val snappingPoints = interpolateSnappingPoints(
                initialSnappingPoints = initialAttributes.snappingPoints,
                finalSnappingPoints = finalAttributes.snappingPoints,
                fraction = fraction,
                interpolationFunction = interpolationFunction,
            )

            // zIndex is blended as a float, so it can be fractional mid-transition: from 0 to 2 at
            // fraction 0.5 it is 1.
            val zIndex = interpolationFunction(
                initialAttributes.zIndex,
                finalAttributes.zIndex,
                fraction,
            )

            val zoom = interpolationFunction(
                initialAttributes.zoom,
                finalAttributes.zoom,
                fraction,
            )

            // This flag is not blended and keeps its initial value for the whole transition, even
            // at fraction 1.
            val skipFromGridLayout = initialAttributes.skipFromGridLayout

            ItemLayoutAttributes(
                index = index,
                rect = rect,
                padding = padding,
                snappingPoints = snappingPoints,
                ids = initialAttributes.ids,
                zIndex = zIndex,
                zoom = zoom,
                skipFromGridLayout = skipFromGridLayout,
            )
        }

    return finalLayoutInfo.copy(
        offset = newOffset,
        attributes = interpolatedAttributes,
        transition = if (isGridTransition) {
            // Only grid transitions blend progress: from 0 to 1 at fraction 0.25 the linear result
            // is 0.25, and the state passed is Running even at fraction 1.
            val newProgress = interpolationFunction(initialLayoutInfo.transition.progress, finalLayoutInfo.transition.progress, fraction)
            finalLayoutInfo.transition.copy(newProgress, LayoutTransition.State.Running)
        } else {
            // Non-grid transitions take the final transition unchanged, whatever the fraction.
            finalLayoutInfo.transition
        },
    )
}

/**
 * Obtains a interpolated [Offset] between the two given offsets.
 */
internal fun interpolateOffset(
    initialOffset: Offset,
    finalOffset: Offset,
    fraction: Float,
    interpolationFunction: (Float, Float, Float) -> Float = ::linearInterpolation,
): Offset {
    return Offset(
        x = interpolationFunction(initialOffset.x, finalOffset.x, fraction),
        y = interpolationFunction(initialOffset.y, finalOffset.y, fraction),
    )
}

internal fun interpolatePadding(
    initialPadding: Padding,
    finalPadding: Padding,
    fraction: Float,
    interpolationFunction: (Float, Float, Float) -> Float = ::linearInterpolation,
): Padding {
    return Padding(
        left = interpolationFunction(initialPadding.left, finalPadding.left, fraction),
        top = interpolationFunction(initialPadding.top, finalPadding.top, fraction),
        right = interpolationFunction(initialPadding.right, finalPadding.right, fraction),
        bottom = interpolationFunction(initialPadding.bottom, finalPadding.bottom, fraction),
    )
}

/**
 * Edges are blended independently, so under linear blending the size also changes linearly: left 0
 * to 100 and right 50 to 250 at fraction 0.5 give left 50 and right 150, a width of 100.
 */
internal fun interpolateRect(
    initialRect: Rect,
    finalRect: Rect,
    fraction: Float,
    interpolationFunction: (Float, Float, Float) -> Float = ::linearInterpolation,
): Rect {
    return Rect(
        left = interpolationFunction(initialRect.left, finalRect.left, fraction),
        top = interpolationFunction(initialRect.top, finalRect.top, fraction),
        right = interpolationFunction(initialRect.right, finalRect.right, fraction),
        bottom = interpolationFunction(initialRect.bottom, finalRect.bottom, fraction),
    )
}

/**
 * Obtains an interpolated [List] between the given lists.
 */
@Suppress("SameParameterValue")
internal fun interpolateSnappingPoints(
    initialSnappingPoints: List<Float>,
    finalSnappingPoints: List<Float>,
    fraction: Float,
    interpolationFunction: (Float, Float, Float) -> Float = ::linearInterpolation,
): List<Float> {
    // When one side is empty there is nothing to pair, so the other list is returned as it is: []
    // and [0, 100] give [0, 100] at any fraction.
    if (initialSnappingPoints.isEmpty()) {
        return finalSnappingPoints
    }

    if (finalSnappingPoints.isEmpty()) {
        return initialSnappingPoints
    }

    // Lists of different lengths cannot be paired, so the initial points are kept for the whole
    // transition, even at fraction 1.
    if (initialSnappingPoints.size != finalSnappingPoints.size) {
        return initialSnappingPoints
    }

    return initialSnappingPoints.mapIndexed { index, snappingPoint ->
        interpolationFunction(snappingPoint, finalSnappingPoints[index], fraction)
    }
}

/**
 * Obtains a linear interpolated [Float] between the given floats.
 */
internal fun linearInterpolation(initialFloat: Float, finalFloat: Float, fraction: Float): Float {
    // From 10 to 30 at fraction 0.25 this gives 20 * 0.25 + 10 = 15; fractions outside 0..1
    // extrapolate beyond the endpoints.
    return (finalFloat - initialFloat) * fraction + initialFloat
}

/**
 * Obtains a ease out interpolated [Float] between the given floats.
 */
@Suppress("MagicNumber", "unused")
internal fun cubicEaseOutInterpolation(initialFloat: Float, finalFloat: Float, fraction: Float): Float {
    // The ease-out curve is 1 - (1 - t)^3: at t = 0.5 it gives 1 - 0.125 = 0.875, so from 0 to 100
    // the result is 87.5, moving fast early and slowing near the end.
    val easeValue = 1 - (1f - fraction.toDouble()).pow(3.0).toFloat()
    return initialFloat * (1 - easeValue) + easeValue * finalFloat
}
