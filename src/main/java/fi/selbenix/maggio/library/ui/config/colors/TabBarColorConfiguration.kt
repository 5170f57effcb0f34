/*
 * Holds the tab bar's colour groups from the appconfig: background, tints, selection view, and
 * item title and tint colours for selected and unselected items.
 */
package fi.selbenix.maggio.library.ui.config.colors

import fi.selbenix.common.appconfig.ColorGroup

data class TabBarColorConfiguration(
    val tabBarBackgroundColor: ColorGroup,
    val tabBarTintColor: ColorGroup,
    val tabBarSelectionViewColor: ColorGroup,
    val tabBarSelectedItemTitleColor: ColorGroup,
    val tabBarSelectedItemTintColor: ColorGroup,
    val tabBarUnselectedItemTintColor: ColorGroup,
    val tabBarUnselectedItemTitleColor: ColorGroup,
    val tabBarSelectionViewBackgroundColor: ColorGroup,
)
