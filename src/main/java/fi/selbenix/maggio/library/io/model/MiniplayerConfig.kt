package fi.selbenix.maggio.library.io.model

import fi.selbenix.common.appconfig.ColorGroup

/**
 * Groups four optional colors that style the miniplayer's background, tint, progress and progress
 * bar.
 */
data class MiniplayerConfig(
    val backgroundColor: ColorGroup?,
    val tintColor: ColorGroup?,
    val progressColor: ColorGroup?,
    val progressBarColor: ColorGroup?
)
