package fi.selbenix.maggio.library.news

/**
 * Gives the articles of the article swiper batch by batch; an empty batch means there are no more.
 */
interface NewsArticleSequenceSource {
    data class Item(
        val publisherId: String?,
        val contentHash: String?,
        val topSectionName: String?,
        val adSlotName: String?,
    )

    suspend fun nextBatch(): List<Item>
}
