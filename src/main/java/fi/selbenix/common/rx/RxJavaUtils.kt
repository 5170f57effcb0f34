package fi.selbenix.common.rx

import fi.selbenix.common.Log
import io.reactivex.exceptions.UndeliverableException
import io.reactivex.plugins.RxJavaPlugins

object RxJavaUtils {
    /**
     * Errors that RxJava can't deliver (the subscriber is already disposed) are logged instead of
     * being thrown to the thread's uncaught-exception handler, which would end the process.
     */
    @JvmStatic
    fun setUndeliverableExceptionHandler() {
        RxJavaPlugins.setErrorHandler { error ->
            val cause = if (error is UndeliverableException) error.cause ?: error else error
            Log.warn("Undeliverable RxJava error", cause)
        }
    }
}
