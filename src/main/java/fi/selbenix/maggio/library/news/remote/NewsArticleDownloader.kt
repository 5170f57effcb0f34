/*
 * Downloads one news article by id. The id is appended as a path segment to the base URL, and the
 * response is fetched into memory. The bytes are decoded as UTF-8 and parsed on the CPU coroutine
 * context, and the resulting article is stamped with the id.
 */
package fi.selbenix.maggio.library.news.remote

import android.net.Uri

import fi.selbenix.common.CoroutineContexts
import fi.selbenix.common.coroutines.UrlAsyncFactory
import fi.selbenix.maggio.library.news.NewsArticle

import java.net.URL

import kotlinx.coroutines.withContext

class NewsArticleDownloader(
    private val baseUrl: URL,
    private val urlAsyncFactory: UrlAsyncFactory
) {

    private suspend fun parseArticle(data: ByteArray?): NewsArticle {
        // A missing body becomes a plain Exception, which propagates out of downloadArticle to the
        // caller.
        if (data == null) {
            throw Exception("No article data downloaded")
        }

        val articleData = data.toString(Charsets.UTF_8)
        // Parsing runs on the CPU context so that large article text is not parsed on the caller's
        // dispatcher.
        return withContext(CoroutineContexts.cpu) {
            parseArticleData(articleData)
        }
    }

    suspend fun downloadArticle(articleId: String): NewsArticle {
        val baseUrlString = baseUrl.toString()

        // appendPath percent-encodes the id as a single segment, so an id containing "/" stays
        // within one segment and does not add extra path levels.
        val articleUrl = Uri.parse(baseUrlString).buildUpon().run {
            appendPath(articleId)
            build().toString()
        }

        // makeMemory's cast assumes a memory response. Any other response type throws
        // ClassCastException to the caller.
        val articleData = urlAsyncFactory.makeMemory(articleUrl).bytes

        val article = parseArticle(articleData)
        // The requested id overrides whatever publisher id the parsed data carries.
        article.overriddenPublisherId = articleId
        return article
    }
}
