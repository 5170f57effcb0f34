/*
 * Holds the list of swiper entries (articles and slot ads) for a news article pager, starting from
 * one article and extending it from a sequence source as the viewer nears the end. A state machine
 * of Initial, HasEntries and WaitingForMoreEntries lets only one batch request run at a time. Each
 * change sends a structural event (EntriesAdded or EntryRemoved) before the state is replaced,
 * then StateUpdated after.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.common.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class NewsArticleFragmentArticlesSwiper2(
    val sequenceSource: NewsArticleSequenceSource,
    initialArticle: NewsArticleIdentification,
    val scope: CoroutineScope,
): NewsArticleFragmentArticles {
    /**
     * Defaults to doing nothing, so events sent before a listener is assigned are lost.
     */
    var sendEvent: (NewsArticleFragmentArticles.Event) -> Unit = {}

    override val entries: List<NewsArticleFragmentArticles.SwiperEntry>
        get() = state.entries

    /**
     * Always null: no article is tied to a tab id.
     */
    override fun tabIdForArticle(article: NewsArticle): String? = null

    sealed interface State {
        // the next batch has been requested from the sequence source, waiting for it
        data class WaitingForMoreEntries(override val entries: List<NewsArticleFragmentArticles.SwiperEntry>, override val latestVisibleArticle: NewsArticleIdentification?) : State
        data class HasEntries(override val entries: List<NewsArticleFragmentArticles.SwiperEntry>, override val latestVisibleArticle: NewsArticleIdentification?) : State
        data class Initial(override val entries: List<NewsArticleFragmentArticles.SwiperEntry>, override val latestVisibleArticle: NewsArticleIdentification?) : State

        val entries: List<NewsArticleFragmentArticles.SwiperEntry>
        val latestVisibleArticle: NewsArticleIdentification?
    }
    /**
     * The starting entry has an empty section name, and latestVisibleArticle starts null; the code
     * here only copies it forward.
     */
    private var state: State = State.Initial(entries = listOf(NewsArticleFragmentArticles.SwiperEntry.Article(initialArticle, "")), null)

    override fun removeEntry(entryIndex: Int) {
        scope.launch {

            // The list is copied when the coroutine runs, not when removeEntry is called; an
            // out-of-range index makes removeAt throw.
            val newEntries = entries.toMutableList()
            newEntries.removeAt(entryIndex)

            sendEvent(NewsArticleFragmentArticles.Event.EntryRemoved(entryIndex))

            // Keeps the state kind and swaps in the shorter list, so a pending batch appends to
            // it.
            state = when (val s = state) {
                is State.HasEntries -> State.HasEntries(newEntries, s.latestVisibleArticle)
                is State.Initial -> State.Initial(newEntries, s.latestVisibleArticle)
                is State.WaitingForMoreEntries -> State.WaitingForMoreEntries(newEntries, s.latestVisibleArticle)
            }

            sendEvent(NewsArticleFragmentArticles.Event.StateUpdated)
        }
    }

    private fun readNextBatch() {
        // Switching to WaitingForMoreEntries first makes further calls return early until the
        // batch arrives.
        state = when (val s = state) {
            is State.HasEntries -> State.WaitingForMoreEntries(s.entries, s.latestVisibleArticle)
            is State.Initial -> State.WaitingForMoreEntries(s.entries, s.latestVisibleArticle)
            is State.WaitingForMoreEntries -> return
        }
        scope.launch {
            val batch = sequenceSource.nextBatch()

            // State is read again after the suspension, so removals made meanwhile are kept.
            val s = state
            if (s !is State.WaitingForMoreEntries) {
                Log.error("Unexpected state $s")
                return@launch
            }

            val newEntries = mutableListOf<NewsArticleFragmentArticles.SwiperEntry>()
            batch.forEach { newsArticle ->
                    val publisherId = newsArticle.publisherId
                    // Articles without a publisherId are dropped; an article's ad entry goes right
                    // after it.
                    if (publisherId == null) {
                        Log.warn("Got a null publisherId from ASJS, skipping")
                        return@forEach
                    }
                    newEntries.add(NewsArticleFragmentArticles.SwiperEntry.Article(
                        NewsArticleIdentification(publisherId, newsArticle.contentHash),
                        newsArticle.topSectionName ?: "")
                    )
                    newsArticle.adSlotName?.let { adSlotName ->
                        newEntries.add(NewsArticleFragmentArticles.SwiperEntry.SlotAd(adSlotName))
                    }
            }

            val insertStartIndex = s.entries.size

            val finalEntries = s.entries + newEntries

            // With 5 old and 3 new entries this is 5..7; an empty batch gives the empty range
            // 5..4.
            val insertRange = insertStartIndex..(finalEntries.size-1)
            sendEvent(NewsArticleFragmentArticles.Event.EntriesAdded(insertRange))

            state = State.HasEntries(finalEntries, s.latestVisibleArticle)

            sendEvent(NewsArticleFragmentArticles.Event.StateUpdated)
        }
    }

    override fun didShowEntryAt(index: Int) {
        // With 10 entries, showing index 8 or 9 loads more; with only the starting entry, index 0
        // is at least -1, so it loads at once.
        if (index >= entries.size-2) {
            readNextBatch()
        }
    }
}
