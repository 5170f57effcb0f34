/*
 * Polls for a file until it exists, then runs the completion once on the callback executor. The
 * first check runs right away on the thread that constructs the observer. Later checks are
 * scheduled every 100 ms on the scheduled executor, and nothing stops them before the file
 * appears.
 */
package fi.selbenix.maggio.library.util

import java.io.File
import java.util.concurrent.Executor
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

class LocalFileObserver(
    private val filePath: String,
    private val executor: ScheduledExecutorService,
    private val callbackExecutor: Executor,
    private val completion: () -> Unit) {

    init {
        checkFile()
    }

    private fun checkFile() {
        if (File(filePath).exists()) {
            callbackExecutor.execute {
                completion()
            }

            return
        }

        executor.schedule({
            checkFile()
        }, 100, TimeUnit.MILLISECONDS)

    }
}
