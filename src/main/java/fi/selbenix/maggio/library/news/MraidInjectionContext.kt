package fi.selbenix.maggio.library.news

import fi.selbenix.maggio.library.Provider
import io.reactivex.Single
import org.json.JSONObject

/**
 * The script appended to mraid.js for pages without an article: it publishes the app's analytics
 * context (entitlements, user token, consent) and the page's injection context (when guid names
 * one) as window.richieInjectionContext.
 */
fun generateMraidInjectionContext(guid: String?): Single<String> =
    Provider.asyncSingle { this }.map { async ->
        injectionContextScript(async.mraidContextInjection?.analyticsContextJson().orEmpty(), guid)
    }

/** Same as above for an article page; the context also holds the article's analytics data. */
fun generateMraidInjectionContext(article: NewsArticleFeedArticle, guid: String?): String {
    val context = Provider.async?.mraidContextInjection?.analyticsContextJson(article)
        ?: mapOf("article" to article.rawValues)
    return injectionContextScript(context, guid)
}

private fun injectionContextScript(context: Map<String, Any?>, guid: String?): String {
    val full = HashMap(context)
    guid?.let { InjectionContextProvider.contexts[it] }?.let { full.putAll(it.context) }
    return "window.richieInjectionContext = ${JSONObject(full as Map<*, *>)};"
}
