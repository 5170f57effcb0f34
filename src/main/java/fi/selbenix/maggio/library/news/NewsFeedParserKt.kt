@file:JvmName("NewsFeedParserKt")

package fi.selbenix.maggio.library.news

/**
 * Assigns consecutive indexes to the articles and their children, depth first. Every item,
 * article or not, consumes an index.
 */
private fun addIndexes(items: List<NewsItem>, commonIndex: () -> Int) {
    // For [article A, ad, article B with children c1 and c2], A gets 0, B gets 2, c1 gets 3 and c2
    // gets 4.
    items.forEach {
        val index = commonIndex()
        if (it !is NewsArticle) return@forEach
        it.overriddenOriginalIndex = index
        if (it.children == null) return@forEach
        addIndexes(it.children!!, commonIndex)
    }
}

internal fun addIndexesToArticles(items: List<NewsItem>) {
    // If any article lacks an index, every article is renumbered, not just the ones missing it.
    if (allArticlesHaveOriginalIndexes(items)) return

    // Indexes start from zero
    var currentIndex = -1
    addIndexes(items) {
        currentIndex += 1
        currentIndex
    }
}

// Gives each article (and child) without a publisher id one from the generator
internal fun addPublisherIdToArticles(items: List<NewsItem>, generator: () -> String) {
    items.forEach {
        if (it !is NewsArticle) return@forEach
        // The generator is called once for each article that has no feed id.
        if (it.feedPublisherId == null) {
            it.overriddenPublisherId = generator()
        }
        if (it.children == null) return@forEach
        addPublisherIdToArticles(it.children!!, generator)
    }
}

/**
 * Non-article items are skipped, and an empty list counts as true.
 */
private fun allArticlesHaveOriginalIndexes(items: List<NewsItem>): Boolean {
    items.forEach {
        if (it !is NewsArticle) return@forEach
        if (it.feedOriginalIndex == null) {
            return false
        }
        if (it.children != null && !allArticlesHaveOriginalIndexes(it.children!!)) {
            return false
        }
    }
    return true
}
