/*
 * Builds what an article swiper shows (articles, section title, content file path), either from
 * the news feeds named by tab configurations or from one dynamic feed as is. The tab path picks
 * tabs, collects each feed url once, loads its feed through the async provider and filters
 * articles with excludeArticlePolicy.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.model.CurrentTabListHolder
import fi.selbenix.maggio.library.model.TabConfiguration

fun swiperContent(
        userProfile: UserProfile,
        groupId: String?,
        sourceFeedUrl: String?,
        singleArticleMode: Boolean,
        singleArticleIdentification: NewsArticleIdentification? = null,
): ArticleSwiperContent {
    // Tabs come from the holder: only the given group's tabs, or all groups' tabs flattened when
    // groupId is null; each later step, from the app config, applies only when the result so far
    // is empty.
    val tabConfigurations = if (groupId != null) CurrentTabListHolder.tabsConfiguration[groupId] ?: emptyArray() else CurrentTabListHolder.tabsConfiguration.values.map { it.toList() }.flatten().toTypedArray()
    val tabConfigurations2 = tabConfigurations.ifEmpty { userProfile.appConfig?.getTabsForGroup(groupId)?.toTypedArray() ?: emptyArray<TabConfiguration>() }
    val tabConfigurations3 = tabConfigurations2.ifEmpty { userProfile.appConfig?.tabConfigurations ?: emptyArray() }
    val feedUrls: MutableList<String> = ArrayList<String>()
    // For tabs sharing a feed url the last one wins here, while feedUrls holds the url once, so that
    // feed is read once.
    val tabsPerUrl = mutableMapOf<String, TabConfiguration>()
    for (configuration in tabConfigurations3) {
        val config = configuration.newsFeedConfig
        if (config != null) {
            if (config.url !in tabsPerUrl) feedUrls.add(config.url)
            tabsPerUrl[config.url] = configuration
        }
    }
    var name: String? = null
    var contentFilePath: String? = null
    var allArticles = mutableListOf<NewsArticle>()
    for (url in feedUrls) {
        val tab = tabsPerUrl[url]
        val mergeConfig = tab?.newsFeedConfig?.mergeConfig
        val newsFeedProvider = Provider.async?.newsFeedProviderFactory?.getNewsFeedProvider(url, mergeConfig, tab?.newsFeedConfig?.triggerRefreshOnStoreKeys ?: setOf())
        val feed = newsFeedProvider?.feed
        // If several urls match the group id or source feed url, the last one in feedUrls sets the
        // title and path; in single article mode both stay null, so the title becomes empty.
        if ((url == groupId || url == sourceFeedUrl) && !singleArticleMode) {
            contentFilePath = feed?.contentFilePath
            name = tab?.name
        }
        allArticles.addAll( (feed?.articles ?: listOf()).filter { !excludeArticlePolicy(it, singleArticleMode, singleArticleIdentification) } )
    }
    if (singleArticleMode) {
        val uniqueIds = HashSet<NewsArticleIdentification>()
        // HashSet.add returns false for an identification already seen, so only the first article
        // with each identification survives, in feed order.
        allArticles = allArticles.filter { uniqueIds.add(NewsArticleIdentification(it)) }.toMutableList()
    }
    return ArticleSwiperContent(
        articles = allArticles,
        sectionTitle = name.orEmpty(),
        contentFilePath = contentFilePath
    )
}

fun swiperContent(dynamicFeedContent: NewsArticleFragment.DynamicFeedContent): ArticleSwiperContent {
    return ArticleSwiperContent(
        articles = dynamicFeedContent.feedProvider.feed?.articles?.toList() ?: emptyList(),
        sectionTitle = dynamicFeedContent.feedProvider.feed?.section?.name.orEmpty()
    )
}

/**
 * True means leave the article out: in single article mode, any article not matching the requested
 * identification; otherwise articles with swiping disabled or an external browser url.
 */
private fun excludeArticlePolicy(article: NewsArticle, singleArticleMode: Boolean, singleArticleIdentification: NewsArticleIdentification? = null): Boolean {
    return if (singleArticleMode) {
        NewsArticleIdentification(article) != singleArticleIdentification
    } else {
        article.swipeDisabled || article.externalBrowserUrl != null
    }
}
