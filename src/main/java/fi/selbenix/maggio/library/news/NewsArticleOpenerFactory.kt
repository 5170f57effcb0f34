package fi.selbenix.maggio.library.news

import android.app.Activity
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.news.remote.NewsRemoteArticlePresenter
import kotlinx.coroutines.CoroutineScope

/** Makes article openers for the current activity. */
fun interface NewsArticleOpenerFactory {
    fun newArticleOpener(): NewsArticleOpener?
}

/**
 * The activity's article opener factory: openers look the article up in the tabs' feeds and fall
 * back to downloading it when remote articles are configured. Null without a news config.
 */
class NewsArticleOpenerController(
    private val activity: Activity,
    private val userProfile: UserProfile,
    private val scope: CoroutineScope,
) : NewsArticleOpenerFactory {
    override fun newArticleOpener(): NewsArticleOpener? {
        val newsConfig = userProfile.appConfig?.newsConfig ?: return null
        return NewsArticleOpener(
            PushNewsArticleProvider(userProfile.tabConfigurationsFilteredWithTabGroups.orEmpty()),
            userProfile,
            activity,
            newsConfig.remoteArticlesConfig?.let { NewsRemoteArticlePresenter(it, scope) },
        )
    }
}
