package fi.selbenix.maggio.library.news

/**
 * Formats the date of a news article for display.
 */
fun interface NewsArticleDateFormatting {
    /**
     * Because this is a fun interface, a lambda taking a NewsArticle can implement it.
     */
    fun formatDate(article: NewsArticle): String
}
