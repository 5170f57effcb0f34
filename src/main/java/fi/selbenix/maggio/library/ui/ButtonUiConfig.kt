/*
 * Holds the font, colour states, background and caps setting for a button.
 */
package fi.selbenix.maggio.library.ui

import android.content.res.ColorStateList

data class ButtonUiConfig(
    val font: UiConfig.Font,
    val textColor: ColorStateList,
    val background: SettingsBackgroundConfig,
    val isAllCaps: Boolean,
)
