/*
 * Listens to a stream of saved article id sets and refreshes the news feeds of chosen tabs once
 * changes have stopped for 500 ms. The constructor subscribes at once and adds the subscription to
 * the given CompositeDisposable, so disposing that bag stops the refreshes. Each refresh reads the
 * tab configurations from the user profile at that moment, not at construction.
 */
package fi.selbenix.maggio.library.news.savedarticles

import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.news.NewsFeedProviderFactory
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import java.util.concurrent.TimeUnit

/**
 * Keeps track of changes to the saved articles. When there are changes, it updates the news
 * article feeds of the tabs listed in [tabIds].
 */
class SavedArticlesRelatedFeedsUpdater (private val userProfile: UserProfile, private val tabIds: List<String> = listOf("saved"), savedArticlesList: Observable<Set<String>>, private val disposeBag: CompositeDisposable) {

    init {
        // Debounce turns a burst into one refresh. Emissions at 0, 200 and 400 ms cause one
        // updateFeeds call at about 900 ms, on RxJava's computation scheduler.
        savedArticlesList.debounce(500, TimeUnit.MILLISECONDS).subscribeBy {
            updateFeeds()
        }.disposeIn(disposeBag)
    }

    private fun getNewsFeedProviderFactory(): NewsFeedProviderFactory? {
        return Provider.async?.newsFeedProviderFactory
    }

    private fun updateFeeds() {
        val tabConfigurations = userProfile.tabConfigurationsFilteredWithTabGroups
        // Null configurations give an empty list, so nothing is refreshed. A tab id not present in
        // the profile is skipped without error.
        val savedTabs = tabConfigurations?.filter { it.identifier in tabIds }.orEmpty()

        for (tabConfiguration in savedTabs) {
            val feedConfig = tabConfiguration.newsFeedConfig

            if (feedConfig == null) {
                continue
            }

            // The factory is looked up for each tab. A null Provider.async, factory or provider
            // skips that tab.
            getNewsFeedProviderFactory()?.getNewsFeedProvider(feedConfig)?.update()
        }
    }
}
