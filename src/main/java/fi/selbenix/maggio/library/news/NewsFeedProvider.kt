package fi.selbenix.maggio.library.news

import kotlinx.coroutines.flow.Flow

/**
 * Java callers get no default for force and must pass it explicitly.
 */
interface NewsFeedProvider {
    /**
     * Updates the feed.
     *
     * @param force Whether to force the update.
     */
    fun update(force: Boolean = false)

    val feedUpdated: Flow<NewsFeed>
    val feed: NewsFeed?

    val url: String

    fun preload()
}
