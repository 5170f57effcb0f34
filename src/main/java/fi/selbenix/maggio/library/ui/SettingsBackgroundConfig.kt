/*
 * Bundles the four values that createRoundBorderBackground takes.
 */
package fi.selbenix.maggio.library.ui

import androidx.annotation.ColorInt

data class SettingsBackgroundConfig(
    val radius: Float,
    @ColorInt val color: Int,
    val strokeWidth: Float,
    @ColorInt val strokeColor: Int,
)
