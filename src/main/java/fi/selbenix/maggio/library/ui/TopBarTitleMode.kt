package fi.selbenix.maggio.library.ui

import fi.selbenix.maggio.library.ui.config.AppLogoPosition
import fi.selbenix.maggio.library.ui.config.CaseMode
import fi.selbenix.maggio.library.ui.config.TitleConfig

/** What the top bar shows in place of a title. */
sealed class TopBarTitleMode {
    data class Title(val title: String) : TopBarTitleMode()
    data object Back : TopBarTitleMode()
    data object Hidden : TopBarTitleMode()
    data class Logo(val logoPosition: AppLogoPosition) : TopBarTitleMode()
}

/**
 * An article opened from a section front is titled with the section's name, one from an article
 * with that article's title; other sources show a back button.
 */
fun titleModeFromNavigationSource(navigationSource: NavigationSource, titleConfig: TitleConfig?): TopBarTitleMode {
    val (title, case) = when (navigationSource) {
        is NavigationSource.SectionFront -> navigationSource.name to titleConfig?.section?.case
        is NavigationSource.Article -> navigationSource.title to titleConfig?.article?.case
        else -> null to null
    }
    if (title.isNullOrEmpty()) {
        return TopBarTitleMode.Back
    }
    return TopBarTitleMode.Title(if (case == CaseMode.UPPER) title.uppercase() else title)
}

object TopBarButtonIds {
    const val SEARCH = "Search"
    const val SETTINGS = "Settings"
    const val NOTIFICATIONS = "Notifications"
    const val SHARE = "Share"
    const val BOOKMARK = "Bookmark"
    const val DOWNLOADS = "Downloads"

    fun isToggleButton(id: String): Boolean = id == BOOKMARK
}
