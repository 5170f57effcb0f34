/*
 * Reports portrait whenever width is at most height, so a square counts as portrait.
 */
package fi.selbenix.editions.reader.editions.compose.layouts

import androidx.compose.ui.unit.IntSize

object LayoutUtils {

    fun isPortrait(swiperSize: IntSize) : Boolean {
        return swiperSize.width <= swiperSize.height
    }

}
