package fi.selbenix.common.analytics

import android.content.res.Configuration
import android.graphics.Point
import android.view.Display

object AnalyticsUtils {
    /** [Configuration.ORIENTATION_PORTRAIT] or [Configuration.ORIENTATION_LANDSCAPE] from the display's size. */
    @JvmStatic
    fun getOrientationFromResolution(display: Display): Int {
        val size = Point()
        @Suppress("DEPRECATION")
        display.getSize(size)
        return if (size.x > size.y) Configuration.ORIENTATION_LANDSCAPE else Configuration.ORIENTATION_PORTRAIT
    }

    /** The orientation as analytics names it: "landscape" or "portrait". */
    @JvmStatic
    fun getAnalyticsOrientation(orientation: Int): String =
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) "landscape" else "portrait"
}
