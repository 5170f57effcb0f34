package fi.selbenix.common

import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger

/**
 * Shared executors: [fsExecutor] runs file work one task at a time, [cpuExecutor] runs CPU work one
 * task at a time, [cpuPoolExecutor] runs CPU work on as many threads as there are cores and
 * [uiExecutor] runs on the main thread. The threads are daemons.
 */
object ExecutorPool {
    val fsExecutor: ExecutorService = Executors.newSingleThreadExecutor(threadFactory("richie-fs"))
    val cpuExecutor: ExecutorService = Executors.newSingleThreadExecutor(threadFactory("richie-cpu"))
    val cpuPoolExecutor: ExecutorService =
        Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors().coerceAtLeast(2), threadFactory("richie-cpu-pool"))
    val uiExecutor: Executor = UiThreadExecutor

    private fun threadFactory(name: String): ThreadFactory {
        val count = AtomicInteger()
        return ThreadFactory { runnable ->
            Thread(runnable, "$name-${count.incrementAndGet()}").apply { isDaemon = true }
        }
    }
}
