package fi.selbenix.common

import android.os.Looper

/**
 * Soft assertions: a failure is logged with its stack and passed to the callback set by the app;
 * it never throws.
 */
object Assertions {
    private var assertionCallback: ((String) -> Unit)? = null

    @JvmStatic
    fun setAssertionCallback(callback: (String) -> Unit) {
        assertionCallback = callback
    }

    @JvmStatic
    fun assertMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) fail("Expected to run on the main thread, ran on ${Thread.currentThread().name}")
    }

    @JvmStatic
    fun assertNotMainThread() {
        if (Looper.myLooper() == Looper.getMainLooper()) fail("Expected to run off the main thread")
    }

    @JvmStatic
    fun assertTrue(condition: Boolean) {
        if (!condition) fail("Assertion failure!")
    }

    private fun fail(message: String) {
        Log.error(message)
        DebugUtils.printStackTrace(3)
        assertionCallback?.invoke(message)
    }
}
