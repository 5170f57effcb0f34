package fi.selbenix.common.javascript

import fi.selbenix.quickjs.QuickJs

import java.io.Closeable

/**
 * A JavaScript context of its own over QuickJs. The constructor throws an Error when the native
 * engine can't be loaded or created. The owner closes it.
 */
class JavaScriptEngine : Closeable {
    private val quickJs: QuickJs = QuickJs.create()

    /** Exposes [value] to scripts as the global object [name] with the methods of [type]. */
    fun <T> set(name: String, type: Class<T>, value: T) {
        quickJs.set(name, type, value)
    }

    /** Runs [script] and returns the value of its last expression; a script error is thrown. */
    fun evaluate(script: String): Any? = quickJs.evaluate(script)

    override fun close() {
        quickJs.close()
    }
}
