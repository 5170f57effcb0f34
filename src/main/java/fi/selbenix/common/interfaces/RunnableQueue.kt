package fi.selbenix.common.interfaces

/** Runs posted runnables one after another on its own thread or looper. */
fun interface RunnableQueue {
    fun post(runnable: Runnable)
}
