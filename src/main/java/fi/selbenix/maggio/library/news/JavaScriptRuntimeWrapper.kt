/*
 * Runs scripts on one JavaScriptEngine that is made on the first evaluate and kept until close.
 * Both evaluate and close switch to the wrapper's single-thread dispatcher, so the engine field is
 * only touched from that one thread. A script's customFetch call runs fetch on that same thread,
 * so evaluation waits for the download. After close has shut down the dispatcher, the wrapper
 * cannot evaluate anything more.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.common.Log
import fi.selbenix.common.javascript.JavaScriptEngine
import fi.selbenix.maggio.library.io.model.AppConfig
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.withContext
import org.chromium.net.CronetEngine

/**
 * One JavaScript engine, made on first use, for the app config's scripts. All evaluation runs on
 * one thread of its own. Scripts can fetch text synchronously with `customFetch.customFetch(url)`
 * (through Cronet).
 */
class JavaScriptRuntimeWrapper(private val appConfig: AppConfig, private val cronet: CronetEngine) {
    private val dispatcher = Executors.newSingleThreadExecutor().asCoroutineDispatcher()
    private var engine: JavaScriptEngine? = null

    suspend fun evaluate(script: String): Any? = withContext(dispatcher) {
        // The new engine is stored before customFetch is installed, so if installing fails the
        // warning is logged and the same engine is still kept and used, just without customFetch.
        val engine = engine ?: JavaScriptEngine().also { newEngine ->
            engine = newEngine
            try {
                newEngine.set("customFetch", CustomFetchInterface::class.java, object : CustomFetchInterface {
                    override fun customFetch(urlString: String): String = fetch(urlString)
                })
            } catch (e: Throwable) {
                Log.warn("customFetch not installed: ${e.message}")
            }
        }
        engine.evaluate(script)
    }

    suspend fun close() = withContext(dispatcher) {
        engine?.close()
        engine = null
        dispatcher.close()
    }

    private fun fetch(urlString: String): String {
        val connection = cronet.openConnection(URL(urlString)) as HttpURLConnection
        try {
            // Any status of 300 or more throws, so the script's customFetch call fails instead of
            // returning a body.
            if (connection.responseCode >= 300) throw Exception("HTTP ${connection.responseCode} for $urlString")
            // The body is always decoded as UTF-8, whatever charset the response declares.
            return connection.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
        } finally {
            // Runs on success and on failure alike, so the connection is released in both cases.
            connection.disconnect()
        }
    }
}
