package fi.selbenix.common.appconfig

import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/** A colour for the dark theme and one for the light theme. */
@Parcelize
data class ColorGroup(val dark: Int, val light: Int) : Parcelable {

    /** The same colour in both themes. */
    constructor(color: Int) : this(color, color)

    /** The dark colour when [context] is in night mode, otherwise (also without a context) the light one. */
    fun colorForCurrentTheme(context: Context?): Int {
        val nightMode = context?.resources?.configuration?.uiMode?.and(Configuration.UI_MODE_NIGHT_MASK)
        return if (nightMode == Configuration.UI_MODE_NIGHT_YES) dark else light
    }

    companion object {
        @JvmStatic
        val defaultBackground = ColorGroup(dark = Color.BLACK, light = Color.WHITE)

        @JvmStatic
        val defaultForeground = ColorGroup(dark = Color.WHITE, light = Color.BLACK)
    }
}
