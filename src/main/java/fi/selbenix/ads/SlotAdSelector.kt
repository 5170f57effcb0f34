/*
 * Drives a JavaScript ad selector from Kotlin. The constructor creates an engine, binds the
 * global-parameter store as `window`, runs the script, and keeps `adSelector.getInstance()` in the
 * JS variable `as`, which every later method calls. Each call builds a JS expression with its
 * string arguments quoted as JSON literals and evaluates it. Failures are logged and become null
 * or nothing. With no engine, because creation failed or after release(), calls do nothing or
 * return null.
 */
package fi.selbenix.ads

import fi.selbenix.common.Log
import fi.selbenix.common.interfaces.ReadWriteKeyValueStore
import fi.selbenix.common.javascript.JavaScriptEngine

import java.net.URL

import org.json.JSONArray
import org.json.JSONObject

@Suppress("TooManyFunctions")
class SlotAdSelector(adSelectorJavascript: String, globalParameters: ReadWriteKeyValueStore) :
    ISlotAdSelector {

    /**
     * Null when the engine could not be created or has been released; every call checks it with
     * `?.`.
     */
    private var jsEngine: JavaScriptEngine? = null

    init {
        jsEngine = try {
            JavaScriptEngine()
        } catch (error: Error) {
            Log.error("Could not create JavaScript engine. Slot ads are effectively disabled.")
            Log.error(error)
            null
        }
        // Exposed to the ad selector script as `window`
        val adSelectorJavaInterface = object : AdSelectorJavaInterface {
            override fun setRichieGlobalParams(key: String, value: String, maxAge: Int) {
                globalParameters.set(key, value, maxAge)
            }

            override fun richieGlobalParams(key: String): String {
                // The interface returns a non-null String, so a missing key reaches the script as
                // an empty string.
                return globalParameters.get(key) ?: ""
            }
        }
        try {
            // Bound before the script runs, so the script's top-level code and its instance can
            // both reach window.
            jsEngine?.set("window", AdSelectorJavaInterface::class.java, adSelectorJavaInterface)
            jsEngine?.evaluate(adSelectorJavascript)
            // Every other method calls through this `as` variable, so it must be created after the
            // script defines adSelector.
            jsEngine?.evaluate("var as = adSelector.getInstance()")
        } catch (error: Throwable) {
            // If any setup step fails, the engine is closed and dropped before rethrowing, so the
            // constructor fails and leaves no open engine.
            jsEngine?.close()
            jsEngine = null
            throw error
        }
    }

    /**
     * Can be called more than once; later calls find a null engine.
     */
    override fun release() {
        jsEngine?.close()
        jsEngine = null
    }

    override fun adDidDisplay(adIdentifier: String, slotName: String) {
        Log.debug { "$adIdentifier, $slotName" }
        try {
            // JSONObject.quote wraps each argument in quotes and escapes it, so an id like a"b
            // becomes "a\"b" and cannot break the expression.
            jsEngine?.evaluate(
                "as.didShowAdForSlot(${JSONObject.quote(adIdentifier)}, ${JSONObject.quote(slotName)})"
            )
        } catch (error: Exception) {
            Log.error(error)
        }
    }

    override fun adDidNotDisplay(adIdentifier: String, slotName: String) {
        Log.debug { adDidNotDisplayMessage(adIdentifier, slotName) }
        try {
            jsEngine?.evaluate(
                "as.didNotShowAdForSlot(${JSONObject.quote(adIdentifier)}, ${JSONObject.quote(slotName)})"
            )
        } catch (error: Exception) {
            Log.error(error)
        }
    }

    override fun enableAd(identifier: String) {
        Log.debug { "Enabling ad: $identifier" }
        try {
            jsEngine?.evaluate("as.enableAd(${JSONObject.quote(identifier)})")
        } catch (error: Exception) {
            Log.error(error)
        }
    }

    @Suppress("SwallowedException")
    override fun getAd(slot: String): String? {
        Log.debug { getAdMessage(slot) }
        // For slot "top" this gives {"slotName":"top"}, which is evaluated as
        // as.getAd({"slotName":"top"}).
        val slotParameters = JSONObject().put("slotName", slot).toString()
        return try {
            // The nullable cast lets a missing engine return null without an error being logged.
            jsEngine?.evaluate("JSON.stringify(as.getAd($slotParameters))") as String?
        } catch (error: Exception) {
            Log.error(error)
            null
        }
    }

    @Suppress("SwallowedException")
    override fun getAdList(): List<SlotAdInfo>? {
        return try {
            // The non-null cast makes a missing engine throw, and the catch turns that into null.
            // Likewise, one entry without id or url, or with a malformed URL, discards the whole
            // list.
            val json = JSONArray(jsEngine?.evaluate("JSON.stringify(as.getAdList())") as String)
            (0 until json.length()).map { idx ->
                val prop = json.getJSONObject(idx)
                // optLong yields 0 when byteSize is missing or not numeric, while getString
                // requires id and url.
                SlotAdInfo(
                    id = prop.getString("id"),
                    url = URL(prop.getString("url")),
                    byteSize = prop.optLong("byteSize")
                )
            }
        } catch (error: Exception) {
            Log.error(error)
            null
        }
    }

    override fun getState(): String? {
        return try {
            // The non-null cast means a missing engine or a non-string state is logged and returns
            // null.
            jsEngine?.evaluate("as.getState()") as String
        } catch (error: Exception) {
            Log.error(error)
            null
        }
    }

    override fun setState(state: String) {
        try {
            // Quoting passes the string unchanged, so a value from getState can be restored here.
            jsEngine?.evaluate("as.setState(${JSONObject.quote(state)})")
        } catch (error: Exception) {
            Log.error(error)
        }
    }

    /**
     * This is bound as `window`, which gives the script access to the global-parameter store.
     */
    interface AdSelectorJavaInterface {
        // Called by JS in AS, not used by RichieKit directly.
        fun setRichieGlobalParams(key: String, value: String, maxAge: Int)
        fun richieGlobalParams(key: String): String
    }

    companion object {
        private fun adDidDisplayMessage(adIdentifier: String, slotName: String): String =
            "Ad identifier: $adIdentifier, slot name: $slotName"

        private fun adDidNotDisplayMessage(adIdentifier: String, slotName: String): String =
            "$adIdentifier, $slotName"

        private fun adDidNotDisplayDetailMessage(adIdentifier: String, slotName: String): String =
            "Ad identifier: $adIdentifier, slot name: $slotName"

        private fun enableAdMessage(identifier: String): String =
            "Identifier: $identifier"

        private fun getAdMessage(slot: String): String =
            "slot: $slot"

        private fun getAdParametersMessage(parameters: String): String =
            "Parameters: $parameters"

        private fun setStateMessage(state: String): String =
            "State: $state"
    }
}
