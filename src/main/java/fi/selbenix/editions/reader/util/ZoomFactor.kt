/*
 * Gives the system font scale, clamped to at least 1.
 */
@file:JvmName("ZoomFactor")

package fi.selbenix.editions.reader.util

import android.content.Context
import kotlin.math.max

fun zoomFactor(context: Context): Float {
    return max(context.resources.configuration.fontScale, 1f)
}
