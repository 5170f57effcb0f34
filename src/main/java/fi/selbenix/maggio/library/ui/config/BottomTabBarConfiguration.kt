package fi.selbenix.maggio.library.ui.config

import fi.selbenix.common.appconfig.ColorGroup

/**
 * The bottom tab bar; a null colour or font keeps the platform default.
 */
data class BottomTabBarConfiguration(
    val backgroundColor: ColorGroup?,
    val activeIconColor: ColorGroup?,
    val inactiveIconColor: ColorGroup?,
    val fontName: String?,
    val fontSize: Float?,
    val separatorColor: ColorGroup?,
    val hideTitles: Boolean,
) {
    companion object {
        fun defaultConfig() = BottomTabBarConfiguration(null, null, null, null, null, null, false)
    }
}
