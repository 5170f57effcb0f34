/*
 * Two orientations with lowercase descriptions; fromSize derives one from an x/y size.
 */
package fi.selbenix.editions.reader.editions.analytics

import android.graphics.PointF

enum class EditionsReaderOrientation(val description: String) {
    Portrait("portrait"),
    Landscape("landscape"),
    ;

    companion object {
        fun fromSize(size: PointF): EditionsReaderOrientation {
            // Only a strictly taller size is Portrait: 1080x1920 gives Portrait, and a square
            // 1000x1000 gives Landscape.
            return if (size.x < size.y) Portrait else Landscape
        }
    }
}
