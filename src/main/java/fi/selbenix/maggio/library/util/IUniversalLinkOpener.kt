package fi.selbenix.maggio.library.util

import fi.selbenix.maggio.library.news.NewsArticleIdentification
import fi.selbenix.maggio.library.news.SelectionItemAction
import fi.selbenix.maggio.library.ui.NavigationSource

/**
 * isUniversalLink may be true even when opening navigates nowhere. A null result from
 * tryToOpenUniversalLink means no new browser instance was created, so there is no action to
 * update.
 */
interface IUniversalLinkOpener {
    /**
     * Returns whether the given url is to be treated like a clickable link
     * (even if no navigation actually happens when it's clicked)
     */
    fun isUniversalLink(url: String?): Boolean

    /**
     * Attempts to open the given URL in the in-app web browser.
     * If opening can be attempted this method will call back whether the URL was opened.
     * If a new instance is opened because no browser was reusable, an action indicating this is
     * returned. This action should later on be assigned new arguments once the given URL
     * navigation/loading is completed.
     */
    fun tryToOpenUniversalLink(
        url: String?,
        navigationSource: NavigationSource,
        articleContext: NewsArticleIdentification?,
        completion: (Boolean) -> Unit
    ): SelectionItemAction?
}
