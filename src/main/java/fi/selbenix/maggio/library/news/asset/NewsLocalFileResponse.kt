package fi.selbenix.maggio.library.news.asset

import android.webkit.WebResourceResponse
import fi.selbenix.common.Log
import java.io.File
import java.io.InputStream
import java.util.concurrent.Executor
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/**
 * Serves a local file that may still be on its way (e.g. an asset pack being written): the
 * returned stream waits until the file exists, for at most maxWaitMillis, and is empty if it never
 * comes. The file is read on the write executor and handed over on the callback executor.
 */
class NewsLocalFileResponse private constructor() {
    companion object Factory {
        private const val pollIntervalMillis = 100L
        private const val maxWaitMillis = 10_000L

        fun create(path: String, mimeType: String, executor: ScheduledExecutorService, callbackExecutor: Executor): WebResourceResponse =
            WebResourceResponse(mimeType, null, createFileWaitingInputStream(path, executor, callbackExecutor))

        fun createFileWaitingInputStream(filePath: String, writeExecutor: ScheduledExecutorService, callbackExecutor: Executor): InputStream {
            val stream = BlockingFileInputStream()
            val file = File(filePath)
            var waited = 0L
            lateinit var check: Runnable
            check = Runnable {
                when {
                    file.exists() -> {
                        val bytes = try {
                            file.readBytes()
                        } catch (e: Exception) {
                            Log.warn("Can't read $filePath: ${e.message}")
                            byteArrayOf()
                        }
                        callbackExecutor.execute { stream.bytesAreInMemory(bytes) }
                    }
                    waited >= maxWaitMillis -> {
                        Log.warn("File $filePath did not appear")
                        callbackExecutor.execute { stream.bytesAreInMemory(byteArrayOf()) }
                    }
                    else -> {
                        waited += pollIntervalMillis
                        writeExecutor.schedule(check, pollIntervalMillis, TimeUnit.MILLISECONDS)
                    }
                }
            }
            writeExecutor.execute(check)
            return stream
        }
    }
}
