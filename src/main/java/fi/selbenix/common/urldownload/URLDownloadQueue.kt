package fi.selbenix.common.urldownload

import android.content.Context
import fi.selbenix.common.Log
import fi.selbenix.common.interfaces.AppdataNetworking
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.interfaces.UrlDownloadFactory
import java.io.File
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import org.chromium.net.CronetEngine

/**
 * Runs downloads over one Cronet engine, at most [MAX_ACTIVE] at a time, in the order queued;
 * prioritized downloads go to the front. Downloads come from [appdataNetworking] when one is given,
 * otherwise from a plain factory.
 */
class URLDownloadQueue @JvmOverloads internal constructor(
    private val name: String,
    context: Context,
    private val appdataNetworking: AppdataNetworking? = null,
    cacheConfig: CronetFactory.CacheConfig? = null,
) : IUrlDownloadQueue, CronetRequestCompletionListener {

    private val threadCount = AtomicInteger()
    private val executor: ExecutorService = Executors.newCachedThreadPool { runnable ->
        Thread(runnable, "$name #${threadCount.incrementAndGet()}").apply { isDaemon = true }
    }

    // Created on first use on the executor: CronetFactory must not run on the main thread.
    private val engine: CronetEngine by lazy {
        CronetFactory.create(context.applicationContext, UrlDownloadQueueSettings.INSTANCE.isCertificatePinningDisabled, cacheConfig)
    }
    private val requestFactory by lazy { CronetRequestFactory(engine, executor, this) }

    private val pending = ArrayDeque<URLDownload>()
    private val active = mutableSetOf<URLDownload>()
    private var isShutDown = false

    private val defaultFactory = object : UrlDownloadFactory {
        override fun downloadToMemory(url: URL): URLDownload = URLDownload(url, null)
        override fun downloadToFile(url: URL, file: File): URLDownload? = URLDownload(url, file)
    }

    override fun getUrlDownloadFactory(): UrlDownloadFactory = appdataNetworking ?: defaultFactory

    override fun queueDownload(download: URLDownload) = queueDownload(download, false)

    override fun queueDownload(download: URLDownload, prioritized: Boolean) {
        synchronized(this) {
            if (isShutDown) {
                Log.warn("Download queued on shut down queue $name: ${download.url}")
                return
            }
            if (prioritized) pending.addFirst(download) else pending.addLast(download)
        }
        executor.execute { startNext() }
    }

    private fun startNext() {
        while (true) {
            val download = synchronized(this) {
                if (isShutDown || active.size >= MAX_ACTIVE) return
                pending.removeFirstOrNull()?.also { if (!it.isCanceled) active.add(it) } ?: return
            }
            if (download.isCanceled) continue
            try {
                download.notifyListenerOnStart()
                requestFactory.request(download).start()
            } catch (e: Exception) {
                Log.error(e)
                download.notifyListenerOnDownloadComplete(false, e)
                onDownloadCompleted(download)
            }
        }
    }

    override fun onDownloadCompleted(download: URLDownload) {
        synchronized(this) { active.remove(download) }
        executor.execute { startNext() }
    }

    /** A request cancelled for a timeout or a range check goes on (retry), so it stays active. */
    override fun onCancelCompleted(download: URLDownload) {
        if (download.isCanceled) onDownloadCompleted(download)
    }

    /** Cancels every queued and running download; the queue takes no more. */
    fun shutDown() {
        val all = synchronized(this) {
            isShutDown = true
            (pending + active).also { pending.clear(); active.clear() }
        }
        all.forEach { it.cancel() }
    }

    private companion object {
        const val MAX_ACTIVE = 4
    }
}
