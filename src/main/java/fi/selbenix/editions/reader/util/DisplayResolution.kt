/*
 * Reads the display's real size once and stores it both ways round. The shorter side becomes the
 * portrait width, the longer side the portrait height, and the two are swapped for landscape.
 */
package fi.selbenix.editions.reader.util

import android.content.Context
import android.graphics.Point
import android.view.Display
import kotlin.math.max
import kotlin.math.min

/** The screen's size in pixels, as it is held upright and sideways. */
class DisplayResolution(display: Display, context: Context) {
    val portraitScreenWidth: Int
    val portraitScreenHeight: Int
    val landscapeScreenWidth: Int
    val landscapeScreenHeight: Int

    init {
        val size = Point()
        @Suppress("DEPRECATION")
        display.getRealSize(size)
        // A zero or negative size falls back to the display metrics of the context.
        if (size.x <= 0 || size.y <= 0) {
            context.resources.displayMetrics.let { size.set(it.widthPixels, it.heightPixels) }
        }
        // Both 1080x2400 and 2400x1080 give portrait 1080x2400 and landscape 2400x1080, whatever
        // the rotation was when this ran.
        portraitScreenWidth = min(size.x, size.y)
        portraitScreenHeight = max(size.x, size.y)
        landscapeScreenWidth = portraitScreenHeight
        landscapeScreenHeight = portraitScreenWidth
    }
}
