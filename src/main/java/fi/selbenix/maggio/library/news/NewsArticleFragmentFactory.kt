/*
 * Builds a NewsArticleFragment with an argument Bundle and passes it to the presenter obtained
 * from Provider.fragmentPresenter under the tag "NewsArticleFragment". There are two entry points.
 * The feed path builds swiper content from the profile, group and feed, or from dynamic feed
 * content when given. The remote path always marks the fragment modal and wraps only the given
 * article. Both entry points check connectivity before building anything, show a long toast when
 * offline, and return false only in that case.
 */
package fi.selbenix.maggio.library.news

import android.app.Activity
import android.os.Bundle
import android.widget.Toast

import androidx.fragment.app.Fragment

import fi.selbenix.common.networking.NetworkStateProvider
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.news.configuration.NewsArticlesDisplayConfiguration
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.NavigationSource

object NewsArticleFragmentFactory {
    /**
     * Returns true once the fragment is built, whether or not a presenter is there to show it, so
     * true does not guarantee the article was displayed.
     */
    fun pushNewsArticleFragment(
        activity: Activity,
        userProfile: UserProfile,
        newsArticlesDisplayConfiguration: NewsArticlesDisplayConfiguration?,
        navigationSource: NavigationSource,
        article: NewsArticle,
        groupId: String?,
        forceSingleArticle: Boolean = false,
        updateFrontTab: Boolean = true,
        modal: Boolean = false,
        forcedBackTitle: String? = null,
        dynamicFeedContent: NewsArticleFragment.DynamicFeedContent? = null
    ): Boolean {
        if (!checkNetworkForOnlineArticle(activity, article)) return false

        val newsArticleFragment = createFragment(userProfile, newsArticlesDisplayConfiguration, navigationSource, article, groupId, forceSingleArticle, updateFrontTab, modal, forcedBackTitle, dynamicFeedContent)
        // The presenter can be null, and the safe call then skips presentation without any error.
        Provider.fragmentPresenter.last { it?.presentFragment(newsArticleFragment, "NewsArticleFragment", true) }
        return true
    }

    fun pushNewsArticleFragmentForRemoteArticle(
        activity: Activity,
        article: NewsArticle,
        newsArticlesDisplayConfiguration: NewsArticlesDisplayConfiguration?,
        navigationSource: NavigationSource,
        updateFrontTab: Boolean,
        userProfile: UserProfile
    ): Boolean {
        val fragment = createFragmentForRemoteArticle(activity, article, newsArticlesDisplayConfiguration, navigationSource, updateFrontTab, userProfile) ?: return false
        Provider.fragmentPresenter.last { it?.presentFragment(fragment, "NewsArticleFragment", true) }
        return true
    }

    // Articles that must be loaded from an external URL cannot be shown offline
    private fun checkNetworkForOnlineArticle(activity: Activity, article: NewsArticle): Boolean {
        // Both conditions must hold to block the article, so an offline device can still open
        // articles that do not need an external URL.
        if (NetworkStateProvider(activity).isInternetConnectionAvailable.not() && article.shouldBeLoadedFromExternalUrl()) {
            Toast.makeText(activity, Provider.static.localeContext.getString(R.string.ui_article_not_available_in_offline_mode), Toast.LENGTH_LONG).show()
            return false
        }
        return true
    }

    private fun createFragment(
        userProfile: UserProfile,
        newsArticlesDisplayConfiguration: NewsArticlesDisplayConfiguration?,
        navigationSource: NavigationSource,
        article: NewsArticle,
        groupId: String?,
        forceSingleArticle: Boolean,
        updateFrontTab: Boolean,
        modal: Boolean,
        forcedBackTitle: String?,
        dynamicFeedContent: NewsArticleFragment.DynamicFeedContent?
    ): NewsArticleFragment {
        // Swiping is turned off by either the article's own flag or the caller's
        // forceSingleArticle.
        val shouldDisableSwiper = article.swipeDisabled || forceSingleArticle
        // Dynamic feed content takes precedence. The profile and group based content is used when
        // dynamicFeedContent is null, and also when swiperContent(it) itself yields null.
        val content: ArticleSwiperContent? = dynamicFeedContent?.let {
            swiperContent(it)
        } ?: swiperContent(userProfile, groupId, article.sourceFeedUrl, shouldDisableSwiper, NewsArticleIdentification(article))
        val args = Bundle()

        args.putString("source_article_publisher_id", article.publisherId)
        args.putString("source_article_content_hash", article.contentHash)
        args.putBoolean("should_disable_swiper", shouldDisableSwiper)

        // The feed index, feed URL and group id are written only when swiping is enabled. With
        // forceSingleArticle = true these keys are absent from the Bundle.
        if (!shouldDisableSwiper) {
            args.putInt("source_article_feed_index", article.originalIndex)
            args.putString("source_feed_url", article.sourceFeedUrl)
            args.putString("group_id", groupId)
        }
        args.putParcelable("news_display_configuration", newsArticlesDisplayConfiguration)
        args.putParcelable("navigation_source", navigationSource)
        args.putBoolean("update_front_tab", updateFrontTab)
        args.putBoolean("modal", modal)
        args.putString("forced_back_title", forcedBackTitle)
        args.putParcelable("content", content)
        // The extractor script key is written only when appConfig, newsConfig and
        // universalLinkParserJs are all non-null; otherwise the key is missing.
        userProfile.appConfig?.newsConfig?.universalLinkParserJs?.let {
            args.putString("articles_link_id_extractor_js", it)
        }
        return NewsArticleFragment().apply { arguments = args }
    }

    private fun createFragmentForRemoteArticle(
        activity: Activity,
        article: NewsArticle,
        newsArticlesDisplayConfiguration: NewsArticlesDisplayConfiguration?,
        navigationSource: NavigationSource,
        updateFrontTab: Boolean,
        userProfile: UserProfile
    ): Fragment? {
        // Unlike the feed path, this path rejects every article while offline, whatever its
        // loading type.
        if (NetworkStateProvider(activity).isInternetConnectionAvailable.not()) {
            Toast.makeText(activity, Provider.static.localeContext.getString(R.string.ui_article_not_available_in_offline_mode), Toast.LENGTH_LONG).show()
            return null
        }

        val args = Bundle()
        args.putString("source_article_publisher_id", article.publisherId)
        args.putString("source_article_content_hash", article.contentHash)
        args.putInt("source_article_feed_index", article.originalIndex)
        args.putParcelable("news_display_configuration", newsArticlesDisplayConfiguration)
        args.putParcelable("navigation_source", navigationSource)
        args.putBoolean("update_front_tab", updateFrontTab)
        // Remote articles are always modal. This path never writes should_disable_swiper,
        // source_feed_url or group_id.
        args.putBoolean("modal", true)
        // The content holds just this one article. A null sectionTitle becomes an empty title
        // string.
        args.putParcelable("content", ArticleSwiperContent(listOf(article), article.sectionTitle ?: ""))
        userProfile.appConfig?.newsConfig?.universalLinkParserJs?.let {
            args.putString("articles_link_id_extractor_js", it)
        }
        return NewsArticleFragment().apply { arguments = args }
    }
}
