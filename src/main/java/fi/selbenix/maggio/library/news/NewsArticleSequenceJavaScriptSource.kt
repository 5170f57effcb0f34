/*
 * Asks the article sequence script for the articles that follow the opened one, one batch per
 * call. The mutex serializes calls, so batchIndex values reach the script in order: 0, 1, 2 and so
 * on. The first successful call evaluates the script and stores its context in the global
 * __asjsContext of the shared runtime. Later calls only set batch_index and call nextBatch. Any
 * failure is logged and gives an empty batch.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.maggio.library.io.model.AppConfig
import fi.selbenix.maggio.library.ui.NavigationSource
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

/**
 * Runs the app config's article sequence script ("asjs"). The script defines
 * `nextBatch(context)`, which returns an array of `{publisher_id, content_hash, top_section_name,
 * ad_slot_name}` for the articles after the ones already given. context holds the opened article
 * (`source`), its feed (`feed`, the parsed feed JSON when available), the navigation source, the
 * analytics context, `single_article_mode` and `batch_index`. In single article mode no batches
 * are asked for.
 */
class NewsArticleSequenceJavaScriptSource(
    private val asjs: String,
    private val appConfig: AppConfig,
    private val runtime: JavaScriptRuntimeWrapper,
    private val navigationSource: NavigationSource,
    private val sourcePublisherId: String,
    private val sourceHash: String?,
    private val sourceFeedUrl: String?,
    private val contentFilePath: String?,
    private val sourceFeedIndex: Int,
    private val analyticsContext: Map<String, Any?>,
    private val scope: CoroutineScope,
    private val singleArticleMode: Boolean,
) : NewsArticleSequenceSource {
    /**
     * Guards started and batchIndex against concurrent nextBatch calls.
     */
    private val mutex = Mutex()
    private var started = false
    private var batchIndex = 0

    override suspend fun nextBatch(): List<NewsArticleSequenceSource.Item> = mutex.withLock {
        // Returns before the script is ever evaluated.
        if (singleArticleMode) return emptyList()
        try {
            if (!started) {
                // started is set only after this succeeds, so a failed first evaluation is tried
                // again on the next call.
                runtime.evaluate("$asjs\nvar __asjsContext = ${contextJson()};")
                started = true
            }
            // When nextBatch is not defined or returns nothing, the result is "[]". A non-string
            // result returns an empty list without advancing batchIndex.
            val result = runtime.evaluate(
                "__asjsContext.batch_index = $batchIndex; JSON.stringify(typeof nextBatch === 'function' ? (nextBatch(__asjsContext) || []) : []);"
            ) as? String ?: return emptyList()
            // Advanced before parsing, so a batch that cannot be parsed still uses up its index.
            batchIndex += 1
            // Array entries that are not objects are skipped.
            val array = JSONArray(result)
            (0 until array.length()).mapNotNull { array.optJSONObject(it) }.map { item ->
                NewsArticleSequenceSource.Item(
                    publisherId = item.optStringOrNull("publisher_id"),
                    contentHash = item.optStringOrNull("content_hash"),
                    topSectionName = item.optStringOrNull("top_section_name"),
                    adSlotName = item.optStringOrNull("ad_slot_name"),
                )
            }
        } catch (e: Throwable) {
            Log.warn("Article sequence script failed: ${e.message}")
            emptyList()
        }
    }

    private fun contextJson(): String {
        val source = JSONObject()
            .put("publisher_id", sourcePublisherId)
            .put("content_hash", sourceHash ?: JSONObject.NULL)
            .put("feed_url", sourceFeedUrl ?: JSONObject.NULL)
            .put("feed_index", sourceFeedIndex)
        // The feed is null when there is no path, the file cannot be read or its text is not a
        // JSON object.
        val feed = contentFilePath
            ?.let { Helpers.loadStringFromDisk(File(it)) }
            ?.let { text -> try { JSONObject(text) } catch (e: Exception) { null } }
        return JSONObject()
            .put("source", source)
            .put("feed", feed ?: JSONObject.NULL)
            .put("navigation_source", navigationSource.stringRepresentation())
            .put("analytics", JSONObject(analyticsContext as Map<*, *>))
            .put("single_article_mode", singleArticleMode)
            .put("batch_index", batchIndex)
            .toString()
    }

    /**
     * A missing key, a JSON null and an empty string all become null.
     */
    private fun JSONObject.optStringOrNull(key: String): String? = if (isNull(key)) null else optString(key).takeIf { it.isNotEmpty() }
}
