package fi.selbenix.maggio.library.localnews

import fi.selbenix.common.Log
import fi.selbenix.common.javascript.JavaScriptEngine
import org.json.JSONArray
import org.json.JSONObject

/**
 * Merges the source feeds into one feed with the asset pack's script, which defines
 * `merge(feeds)`: feeds is an array of {url, feed} and the result is the merged feed object.
 */
class LocalNewsFeedsMerger(private val scriptProvider: () -> String?) {
    /** The merged feed JSON; null when the script is missing or fails. */
    fun merge(feeds: List<FeedMetaData>): String? {
        val script = scriptProvider() ?: return null
        val input = JSONArray()
        feeds.forEach { input.put(JSONObject().put("url", it.url).put("feed", JSONObject(it.json))) }
        return try {
            JavaScriptEngine().use { engine ->
                engine.evaluate(script)
                (engine.evaluate("JSON.stringify(merge(JSON.parse(${JSONObject.quote(input.toString())})))") as? String)
                    ?.takeIf { it != "undefined" && it != "null" }
            }
        } catch (e: Exception) {
            Log.error("Local news merge script failed", e)
            null
        }
    }
}
