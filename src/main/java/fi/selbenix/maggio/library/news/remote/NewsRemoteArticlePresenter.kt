/*
 * Opens a remote article by id. It downloads the article in a coroutine launched from the outer
 * scope, then pushes an article fragment onto the given activity. The optional completion reports
 * the push result, or false when the download or parsing fails.
 */
package fi.selbenix.maggio.library.news.remote

import android.app.Activity

import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.common.coroutines.UrlAsyncFactory
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.news.NewsArticleFragmentFactory
import fi.selbenix.maggio.library.news.RemoteArticlesConfig
import fi.selbenix.maggio.library.ui.NavigationSource

import kotlinx.coroutines.CoroutineScope

/**
 * A presenter that allows displaying a remote article.
 *
 * @param config The remote articles config.
 * @param scope Outer coroutine scope.
 */
class NewsRemoteArticlePresenter(
    val config: RemoteArticlesConfig,
    val scope: CoroutineScope
) {
    /**
     * Shared factory from the static provider, used by every downloader this presenter creates.
     */
    private val urlAsyncFactory: UrlAsyncFactory = Provider.static.urlAsyncFactory

    fun presentArticleWithId(
        articleId: String,
        activity: Activity,
        navigationSource: NavigationSource,
        updateFrontTab: Boolean,
        userProfile: UserProfile,
        completion: ((success: Boolean) -> Unit)?
    ) {
        // A fresh downloader is built on each call, so a change to the configured base URL takes
        // effect on the next request.
        val newsArticleDownloader = NewsArticleDownloader(config.remoteArticlesDownloadBaseUrl, urlAsyncFactory)
        scope.launchWithOuterScope {
            // runCatching turns any Throwable from downloading or parsing into the failure branch,
            // including a null body or a non-memory response; the completion then gets false
            // instead of the error propagating.
            runCatching {
                newsArticleDownloader.downloadArticle(articleId)
            }.fold(
                onSuccess = { article ->
                    val success = NewsArticleFragmentFactory.pushNewsArticleFragmentForRemoteArticle(
                        activity,
                        article,
                        config.singleArticleDisplayConfiguration,
                        navigationSource,
                        updateFrontTab,
                        userProfile
                    )
                    completion?.invoke(success)
                },
                onFailure = {
                    completion?.invoke(false)
                }
            )
        }
    }
}
