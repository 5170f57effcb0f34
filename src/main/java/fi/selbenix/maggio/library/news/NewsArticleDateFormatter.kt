package fi.selbenix.maggio.library.news

import fi.selbenix.maggio.library.util.LocaleContext

/**
 * Formats a list item's date with DateFormatter; an article without a date gives "".
 */
class NewsArticleDateFormatter(
    private val dateFormatter: DateFormatter,
    private val localeContext: LocaleContext,
) : NewsArticleDateFormatting {
    override fun formatDate(article: NewsArticle): String = dateFormatter.getFormattedDate(article.date).orEmpty()
}
