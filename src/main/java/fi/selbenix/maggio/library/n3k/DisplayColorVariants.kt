package fi.selbenix.maggio.library.n3k

import android.content.Context
import android.content.res.Configuration
import fi.selbenix.common.appconfig.n3k.Color
import fi.selbenix.common.appconfig.n3k.ColorVariants

enum class ColorMode {
    LIGHT,
    DARK,
}

/**
 * The color mode of the context's current configuration (night mode gives DARK); LIGHT without a
 * context.
 */
fun colorMode(context: Context?): ColorMode {
    val nightMode = (context?.resources?.configuration?.uiMode ?: 0) and Configuration.UI_MODE_NIGHT_MASK
    return if (nightMode == Configuration.UI_MODE_NIGHT_YES) ColorMode.DARK else ColorMode.LIGHT
}

enum class DisplayGradientType {
    AXIAL,
}

/**
 * A color as ARGB ints for light and dark mode.
 */
data class DisplayColorVariants(val light: Int, val dark: Int) {
    fun color(mode: ColorMode): Int = when (mode) {
        ColorMode.LIGHT -> light
        ColorMode.DARK -> dark
    }

    companion object {
        val clear = DisplayColorVariants(0, 0)

        fun single(color: Int): DisplayColorVariants = DisplayColorVariants(color, color)

        fun specColors(variants: ColorVariants): DisplayColorVariants =
            DisplayColorVariants(variants.light.asColorInt, variants.dark.asColorInt)
    }
}

/**
 * Reads "#RGB", "#RRGGBB" or "#RRGGBBAA" (the leading # is optional); null for anything else.
 */
fun parseColor(value: String): Color? {
    val hex = value.removePrefix("#")
    val full = if (hex.length == 3) hex.map { "$it$it" }.joinToString("") else hex
    if (full.length != 6 && full.length != 8) return null
    val channels = full.chunked(2).map { it.toIntOrNull(16) ?: return null }
    return Color(channels[0] / 255.0, channels[1] / 255.0, channels[2] / 255.0, (channels.getOrNull(3) ?: 255) / 255.0)
}
