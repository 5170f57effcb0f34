/*
 * Builds log messages by appending a stack of key-value context maps, then sends them to Log.log
 * or prints them. addContext and addContextKey push maps, popContext removes the newest and
 * clearContext empties the stack, all under synchronized(this). log takes a snapshot of the stack
 * under the same lock, then flattens and formats it outside the lock. Lower numbers are more
 * severe. The threshold is fixed at 5, so verbose calls at level 6 are always dropped.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.Log

/**
 * Later maps overwrite earlier ones on duplicate keys, so the newest context wins: [{a: 1}, {a:
 * 2}] gives {a: 2}.
 */
private fun flatten(items: List<Map<String, Any?>>): Map<String, Any?> {
    val map = mutableMapOf<String, Any?>()
    for (item in items) {
        map.putAll(item)
    }
    return map
}

class StylingLog(private val useLogging: Boolean = true) {

    private var context = mutableListOf<Map<String, Any?>>()
    /**
     * Maximum level that is emitted; nothing in this class changes it.
     */
    private var level = 5

    fun debug(message: String, exception: Throwable? = null, extraContext: Map<String, Any?>? = null) {
        this.log(5, message, exception, extraContext)
    }

    fun error(message: String, exception: Throwable? = null, extraContext: Map<String, Any?>? = null) {
        this.log(2, message, exception, extraContext)
    }

    fun info(message: String, exception: Throwable? = null, extraContext: Map<String, Any?>? = null) {
        this.log(4, message, exception, extraContext)
    }

    fun warn(message: String, exception: Throwable? = null, extraContext: Map<String, Any?>? = null) {
        this.log(3, message, exception, extraContext)
    }

    fun verbose(message: String, exception: Throwable? = null, extraContext: Map<String, Any?>? = null) {
        this.log(6, message, exception, extraContext)
    }

    private fun log(
        logLevel: Int,
        message: String,
        exception: Throwable?,
        extraContext: Map<String, Any?>? = null,
    ) {
        // With level 5, debug (5) and the more severe levels pass, while verbose (6) returns here.
        if (logLevel > this.level) {
            return
        }

        // Copies the stack inside the lock so that concurrent pushes or pops can't change it
        // during formatting. The per-call map goes last, so it overrides stored keys.
        val context = synchronized(this) {
            val extraContext = extraContext
            if (extraContext != null) {
                val mutableContext = this.context.toMutableList()
                mutableContext.add(extraContext)
                mutableContext
            } else {
                this.context.toList()
            }
        }

        val flattenedContext = flatten(context)
        var message = message

        val items = mutableListOf<String>()
        for ((key, value) in flattenedContext) {
            items.add("${key}: ${value}")
        }
        // For example, {user: 7, screen: home} becomes "user: 7, screen: home". With no context
        // the string is empty and the message is left unchanged.
        val contextItems = items.joinToString(separator = ", ")

        if (contextItems.isNotEmpty()) {
            message += " $contextItems"
        }

        if (useLogging) {
            Log.log(logLevel, message, exception, 1)
        } else {
            val errorMessage = if (exception != null) {
                "$exception"
            } else {
                ""
            }
            // The output is "level: message" with the exception's string form added directly
            // after, with no separator or newline.
            print("$logLevel: $message$errorMessage")
        }
    }

    fun addContext(map: Map<String, Any?>) {
        synchronized(this) {
            this.context.add(map)
        }
    }

    fun addContextKey(key: String, value: Any) {
        this.addContext(mapOf(key to value))
    }

    fun clearContext() {
        synchronized(this) {
            this.context.clear()
        }
    }

    fun popContext() {
        synchronized(this) {
            if (this.context.isNotEmpty()) {
                // Popping an empty stack does nothing.
                this.context.removeAt(this.context.lastIndex)
            }
        }
    }
}
