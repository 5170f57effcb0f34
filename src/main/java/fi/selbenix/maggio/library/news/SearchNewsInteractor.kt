/*
 * Runs text searches as news feeds. update turns the text into a URL, obtains a temporal feed
 * provider for it and registers this interactor as its listener. Each feed update for the latest
 * search URL is wrapped in a SearchResult and pushed to contentAvailable subscribers. refresh asks
 * the latest provider to fetch again.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.maggio.library.Provider
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/** Search news interactor responsible for updating and notifying and keeping search results
 * up-to-date in temporal news feed provider.
 */
internal class SearchNewsInteractor(urlTemplate: String, private val id: String?) : NewsFeedProviderImpl.NewsFeedUpdateListener {
    private val urlProvider = SearchFeedURLProvider(urlTemplate)

    private var currentSearchResultFeedProvider: NewsFeedProviderImpl? = null

    private var currentSearchUrl: String? = null

    /**
     * A PublishSubject keeps no history, so a subscriber only receives results emitted after it
     * subscribes.
     */
    private val skipLayoutSubject = PublishSubject.create<SearchResult>()
    val contentAvailable: Observable<SearchResult> = skipLayoutSubject

    // <editor-fold desc="NewsFeedUpdateListener">

    override fun onNewsFeedUpdated(url: String, newsFeed: NewsFeed?) {
        // Updates for any earlier search URL are dropped, so only the most recent search reaches
        // subscribers.
        if (url != currentSearchUrl) return
        skipLayoutSubject.onNext(SearchResult(newsFeed))
    }

    // </editor-fold>

    fun refresh() {
        // Does nothing until an update has obtained a provider.
        currentSearchResultFeedProvider?.update()
    }

    fun update(text: String) {
        // Text that yields no URL leaves the current search unchanged.
        val url = urlProvider.getUrl(text) ?: return
        feedProviderFactory
            ?.getTemporalFeedProvider(url, id)?.apply {
                addListener(this@SearchNewsInteractor)
                // Set before update() so that a result delivered during that call already matches
                // the current URL.
                currentSearchUrl = url
                update()
                currentSearchResultFeedProvider = this
            }
    }

    private val feedProviderFactory: NewsFeedProviderFactory?
        get() = Provider.async?.newsFeedProviderFactory

    data class SearchResult(val feed: NewsFeed?)
}
