/*
 * Defines the ordered swiper entries of a news article fragment, each either an article with its
 * top section or a named ad slot, plus events reporting added, removed or updated entries.
 */
package fi.selbenix.maggio.library.news

public abstract interface NewsArticleFragmentArticles {
    public abstract val entries: List<SwiperEntry>

    public abstract fun tabIdForArticle(article: NewsArticle): String?

    public abstract fun removeEntry(entryIndex: Int)

    public abstract fun didShowEntryAt(index: Int)



    public sealed class SwiperEntry {

        public data class Article(public val article: NewsArticleIdentification, public val topSectionName: String) : SwiperEntry()

        public data class SlotAd(public val slotName: String) : SwiperEntry()
    }
    public sealed class Event {

        /**
         * The range holds the positions the new entries now occupy in entries.
         */
        public data class EntriesAdded(public val indexes: IntRange) : Event()

        public data class EntryRemoved(public val index: Int) : Event()

        public object StateUpdated : Event() {
        }
    }
}
