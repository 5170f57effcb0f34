/*
 * Runs a block and turns any Throwable into a null result, with an optional warning log.
 */
@file:JvmName("UtilFunctionsKt")

package fi.selbenix.common

inline fun <T> tryCatch(logErrors: Boolean = true, block: () -> T): T? {
    return try {
        block()
    } catch (e: Throwable) {
        if (logErrors) Log.warn(e)
        null
    }
}
