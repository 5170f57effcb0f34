package fi.selbenix.common.utils

import android.os.Handler

/** Posts [callback] to run after [delay] milliseconds; the returned Runnable removes it. */
fun Handler.postDelayed(delay: Long, callback: () -> Unit): Runnable {
    val runnable = Runnable { callback() }
    postDelayed(runnable, delay)
    return runnable
}

@JvmName("postDelayedOn")
fun postDelayed(handler: Handler, delay: Long, callback: () -> Unit): Runnable = handler.postDelayed(delay, callback)
