/*
 * Passes feed or article JSON through a supplied JavaScript snippet and returns the rewritten
 * JSON, or the unchanged input when the script is absent, fails or yields nothing. Each call
 * builds a fresh engine, installs the extras with a caller label and the shared state storage,
 * evaluates one script and closes the engine. The analytics context is serialized and passed to
 * the script as the last argument.
 */
package fi.selbenix.maggio.library.news

import androidx.annotation.Size
import androidx.annotation.WorkerThread

import fi.selbenix.common.Log
import fi.selbenix.common.analytics.http.AnalyticsJsonWrapper
import fi.selbenix.common.interfaces.AnalyticsContextProvider
import fi.selbenix.common.javascript.JavaScriptEngine
import fi.selbenix.common.sharedstate.SharedStateStorage

import org.json.JSONObject

class FeedTransformer(
    private val feedFilterFunctionJs: String,
    private val analyticsContextProvider: AnalyticsContextProvider,
    private val sharedStateStorage: SharedStateStorage
) {

    /**
     * Run JavaScript on a JSON feed
     * @param feedJson feed in JSON format
     * @param identifier feed identifier that can used inside the JavaScript code
     * @return the modified feed JSON
     */
    @WorkerThread
    fun transform(
        feedJson: String,
        @Size(min = 1) identifier: String?
    ): String {
        // With no identifier the filter can't be called, so the feed passes through unchanged.
        identifier ?: run {
            Log.debug("transform function can't be used, identifier is null")
            return feedJson
        }
        val contextData = analyticsContextProvider.analyticsContext()
        val analyticsJsonWrapper = AnalyticsJsonWrapper(contextData)
        val engine = JavaScriptEngine()
        JavaScriptExtras.installExtras(
            engine,
            "FeedTransformer.transform",
            sharedStateStorage
        )
        // Every value goes in through JSONObject.quote, so it becomes a JS string literal. If the
        // snippet defines no filter function, the script's value is the original input string.
        val script = """
            $feedFilterFunctionJs
            
            var feedInput = ${JSONObject.quote(feedJson)};

            (typeof filter !== 'undefined') ? JSON.stringify(filter(${JSONObject.quote(identifier)}, JSON.parse(feedInput), JSON.parse(${JSONObject.quote(analyticsJsonWrapper.toString())}))) : feedInput; 
        """
        val result = try {
            // An evaluation error or a non-string result, which makes the cast throw, lands in the
            // catch; the catch closes the engine before returning the input.
            engine.evaluate(script) as String
        } catch (e: Exception) {
            Log.debug("error using the transform function")
            Log.error(e)
            engine.close()
            return feedJson
        }
        engine.close()
        // The literal texts undefined and null, or a blank result, count as no output and keep the
        // input; a filter that returns null stringifies to the text null.
        if (result != "undefined" && result != "null" && result.isNotBlank()) {
            return result
        } else {
            Log.debug("no results from the transform function")
            return feedJson
        }
    }

    /**
     * Run JavaScript on a JSON article item
     * @param json article item in JSON format
     * @return the modified article item JSON
     */
    @WorkerThread
    fun transformArticle(json: String): String {
        val contextData = analyticsContextProvider.analyticsContext()
        val analyticsJsonWrapper = AnalyticsJsonWrapper(contextData)
        val engine = JavaScriptEngine()
        JavaScriptExtras.installExtras(
            engine,
            "FeedTransformer.transformArticle",
            sharedStateStorage
        )
        // Same flow as transform, except filterArticle gets only the article and the context and
        // no identifier is needed.
        val script = """
            $feedFilterFunctionJs
            
            var feedInput = ${JSONObject.quote(json)};
            var contextJSON = ${JSONObject.quote(analyticsJsonWrapper.toString())};

            (typeof filterArticle !== 'undefined') ? JSON.stringify(filterArticle(JSON.parse(feedInput), JSON.parse(contextJSON))) : feedInput;            
        """
        val result = try {
            engine.evaluate(script) as String
        } catch (e: Exception) {
            Log.debug("error using the transform function")
            Log.error(e)
            engine.close()
            return json
        }
        engine.close()
        if (result != "undefined" && result != "null" && result.isNotBlank()) {
            return result
        } else {
            Log.debug("no results from the transform function")
            return json
        }
    }
}
