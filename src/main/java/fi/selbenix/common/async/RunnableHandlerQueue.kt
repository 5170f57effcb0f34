package fi.selbenix.common.async

import android.os.Handler
import android.os.Looper
import fi.selbenix.common.interfaces.RunnableQueue

/**
 * Makes [RunnableQueue]s on the looper of the thread that created this object (the main looper
 * when that thread has none): runnables run one after another, in the order posted.
 */
class RunnableHandlerQueue {
    private val handler = Handler(Looper.myLooper() ?: Looper.getMainLooper())

    fun newQueue(): RunnableQueue = RunnableQueue { runnable -> handler.post(runnable) }
}
