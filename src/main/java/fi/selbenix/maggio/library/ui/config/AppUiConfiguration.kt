package fi.selbenix.maggio.library.ui.config

import android.graphics.Typeface
import fi.selbenix.maggio.library.ui.view.styles.TextViewStyle

/**
 * Sizes and title styles of the sliding tab bar.
 */
data class AppUiConfiguration(
    val tabBarSelectionViewHeight: Int,
    val tabBarTopPadding: Int,
    val tabBarBottomPadding: Int,
    val selectedStyle: TextViewStyle<Typeface>,
    val unselectedStyle: TextViewStyle<Typeface>,
)
