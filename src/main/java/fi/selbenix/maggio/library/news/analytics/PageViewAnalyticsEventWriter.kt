/*
 * Remembers the last page view so its parameters can be reported again when the reader closes.
 * onNavigatedToPage records a full PageView and writes its event. The overlay variant only swaps
 * the article in the remembered view, keeping the previous page's navigation source, gesture,
 * section and meter counts. onClose reports the remembered view once and forgets it, while the
 * top-level paymeter function keeps no state.
 */
package fi.selbenix.maggio.library.news.analytics

import fi.selbenix.common.analytics.Event
import fi.selbenix.maggio.library.event.Gesture
import fi.selbenix.maggio.library.event.LibraryAnalytics
import fi.selbenix.maggio.library.news.NewsArticle
import fi.selbenix.maggio.library.ui.NavigationSource

/**
 * The article reader's page-view analytics: "Article: Page view" for every article page shown,
 * "Article: Page view with overlay" for a page covered by the paywall, and "Article: closed" for
 * the last article shown when the reader closes.
 */
class PageViewAnalyticsEventWriter {
    /**
     * Holds every parameter the closed event needs, so onClose can repeat them without the caller
     * passing them again.
     */
    private data class PageView(
        val article: NewsArticle,
        val navigationSource: NavigationSource,
        val gesture: Gesture,
        val section: String,
        val paymeterRemainingCount: Int,
        val paymeterConsumedCount: Int,
        val freeArticlesForPeriod: Int,
        val paymeterConsumedForArticle: Boolean,
    )

    private var lastPageView: PageView? = null

    fun onNavigatedToPage(
        article: NewsArticle,
        navigationSource: NavigationSource,
        gesture: Gesture,
        section: String,
        paymeterRemainingCount: Int,
        paymeterConsumedCount: Int,
        freeArticlesForPeriod: Int,
        paymeterConsumedForArticle: Boolean,
    ) {
        val pageView = PageView(article, navigationSource, gesture, section, paymeterRemainingCount, paymeterConsumedCount, freeArticlesForPeriod, paymeterConsumedForArticle)
        lastPageView = pageView
        LibraryAnalytics.write(
            articleEventWithName(
                "Article: Page view", article, navigationSource, gesture, section,
                paymeterRemainingCount, paymeterConsumedCount, freeArticlesForPeriod, paymeterConsumedForArticle,
            )
        )
    }

    fun onNavigatedToPageWithOverlay(article: NewsArticle) {
        // Before any page view this stays null, and a later onClose then writes nothing.
        lastPageView = lastPageView?.copy(article = article)
        LibraryAnalytics.write(Event.create("Article: Page view with overlay").libraryEventWithArticleParameters(article.publisherId, article.contentHash))
    }

    fun onClose() {
        val pageView = lastPageView ?: return
        // Cleared before the event is written, so a second onClose without a new page view writes
        // nothing.
        lastPageView = null
        with(pageView) {
            onArticlesViewClosed(
                article, navigationSource, gesture, section,
                paymeterRemainingCount, paymeterConsumedCount, freeArticlesForPeriod, paymeterConsumedForArticle,
            )
        }
    }
}

/** Reports that opening this article used one of the meter's free articles. */
fun onArticlePaymeterConsumed(
    article: NewsArticle,
    navigationSource: NavigationSource,
    gesture: Gesture,
    section: String,
    paymeterRemainingCount: Int,
    paymeterConsumedCount: Int,
    freeArticlesForPeriod: Int,
    paymeterConsumedForArticle: Boolean,
) {
    // Writes one event and leaves the reader's remembered page view untouched.
    LibraryAnalytics.write(
        articleEventWithName(
            "Article: Paymeter consumed", article, navigationSource, gesture, section,
            paymeterRemainingCount, paymeterConsumedCount, freeArticlesForPeriod, paymeterConsumedForArticle,
        )
    )
}
