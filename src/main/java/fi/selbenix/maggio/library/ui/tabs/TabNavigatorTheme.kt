/*
 * Holds the background, selection indicator and title text styling for a tab navigator, plus the
 * top and bottom padding of its tab bar.
 */
package fi.selbenix.maggio.library.ui.tabs

import fi.selbenix.maggio.library.ui.view.styles.TextViewStyle

data class TabNavigatorTheme(
    val backgroundColor: Int,
    val selectedIndicatorColor: Int,
    val selectedIndicatorThickness: Float,
    val selectionViewBackgroundColor: Int,
    val selectedItemTitleStyle: TextViewStyle<*>,
    val unselectedItemTitleStyle: TextViewStyle<*>,
    val tabBarViewTopPadding: Int,
    val tabBarViewBottomPadding: Int,
)
