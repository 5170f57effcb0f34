/*
 * Opens news articles in the given activity, either from locally known feeds or through the
 * optional remote presenter. openArticleId looks up an article by publisher item id
 * asynchronously, resolves its tab group and pushes an article fragment. When nothing is found
 * locally and a presenter exists, it hands the id to that presenter instead. openRemoteArticle
 * shows a given article directly, or fetches it by publisher id when it has no content. Each
 * completion callback receives whether an article was shown.
 */
package fi.selbenix.maggio.library.news

import android.app.Activity
import fi.selbenix.common.Log
import fi.selbenix.common.utils.RichieErrorReporting
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.news.remote.NewsRemoteArticlePresenter
import fi.selbenix.maggio.library.ui.NavigationSource

class NewsArticleOpener(
    private val newsArticleProvider: PushNewsArticleProvider,
    private val userProfile: UserProfile,
    private val activity: Activity,
    private val remoteArticlesPresenter: NewsRemoteArticlePresenter?
) {
    /**
     * Returns null without an app config. Returns "_richie_library_" when no tab groups are
     * configured. Otherwise it returns the name of the group holding the first tab whose feed URL
     * matches, or null when no tab or group matches.
     */
    private fun groupIdForFeedUrl(url: String?): String? {
        val appConfig = userProfile.appConfig ?: return null

        val tabGroups = appConfig.tabGroups ?: return "_richie_library_"
        val tabConfigurations = appConfig.tabConfigurations ?: return null

        val tab = tabConfigurations.firstOrNull { it.newsFeedConfig?.url == url } ?: return null
        return tabGroups.firstOrNull { it.hasTabId(tab.identifier) }?.name
    }

    fun openArticleId(
        id: String,
        groupId: String?,
        navigationSource: NavigationSource,
        forceSingleArticle: Boolean,
        updateFrontTab: Boolean,
        completion: ((Boolean) -> Unit)?
    ) {
        newsArticleProvider.findArticleForPublisherItemId(id) { article, feedConfig ->
            if (article != null || remoteArticlesPresenter == null) {
                if (article != null && feedConfig != null) {
                    // An explicit group id always wins over one derived from the feed URL.
                    val resolvedGroupId = groupId ?: groupIdForFeedUrl(feedConfig.url)
                    RichieErrorReporting.addBreadcrumb("Opening article from id, origin is push notification, link or universal link")
                    // A missing group id is only reported, and the fragment is still pushed with a
                    // null group.
                    if (resolvedGroupId == null) {
                        RichieErrorReporting.sendErrorReport(
                            "Article was found among our local articles but we don't have a group id for it.", "Extra info", mapOf(
                                "ARTICLE_CONTENT_HASH" to article.contentHash,
                                "PUBLISHER_UUID" to article.publisherId,
                                "SECTION_URL" to article.sourceFeedUrl,
                                "FEED_CONFIG_URL" to feedConfig.url,
                            )
                        )
                    }
                    val result = NewsArticleFragmentFactory.pushNewsArticleFragment(
                        activity,
                        userProfile,
                        feedConfig.articlesDisplayConfiguration,
                        navigationSource,
                        article,
                        resolvedGroupId,
                        forceSingleArticle,
                        updateFrontTab,
                        true
                    )
                    // Completion gets the factory's result, so false means the fragment was not
                    // shown.
                    completion?.invoke(result)
                } else {
                    // Reached when an article came back without a feed config, or when nothing was
                    // found and there is no presenter.
                    Log.warn("Did not get required information for showing article.")
                    completion?.invoke(false)
                }
            } else {
                remoteArticlesPresenter.presentArticleWithId(
                    id,
                    activity,
                    navigationSource,
                    updateFrontTab,
                    userProfile,
                    completion
                )
            }
        }
    }

    fun openRemoteArticle(
        article: NewsArticle,
        navigationSource: NavigationSource,
        completion: ((Boolean) -> Unit)
    ) {
        if (article.isContentless) {
            // Without a presenter, completion gets false and the safe call below does nothing.
            if (remoteArticlesPresenter == null) completion.invoke(false)
            remoteArticlesPresenter?.presentArticleWithId(
                article.publisherId, activity, navigationSource, false, userProfile, completion
            )
        } else {
            // The display config is null when there is no presenter.
            val displayConfig =
                remoteArticlesPresenter?.config?.singleArticleDisplayConfiguration
            val articleShown = NewsArticleFragmentFactory.pushNewsArticleFragmentForRemoteArticle(
                activity, article, displayConfig, navigationSource, false, userProfile
            )
            completion.invoke(articleShown)
        }
    }
}
