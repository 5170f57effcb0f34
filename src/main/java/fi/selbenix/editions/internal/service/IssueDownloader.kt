/*
 * Takes an edition from a download request to a reader intent. startDownload registers an
 * Operation by UUID, which fetches the DownloadInfo, stores or removes the tar key, and has the
 * Factory's IssueLoadContext fetch both packages; on finish it writes the ready marker and reports
 * to the listeners. download later checks that marker, reads or builds the tar index and builds
 * the intent, while deleteIssue cancels a running operation and removes the directory and key.
 * File work runs on fsExecutor, and each step started here posts its follow-up back to the main
 * handler.
 */
package fi.selbenix.editions.internal.service

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.common.StorageOption
import fi.selbenix.common.analytics.Event
import fi.selbenix.common.interfaces.Cancelable
import fi.selbenix.common.urldownload.URLDownloadQueue
import fi.selbenix.editions.AnalyticsEventId
import fi.selbenix.editions.IssueDownloaderConfigProvider
import fi.selbenix.editions.internal.catalog.IssueDownloadCoordinator
import fi.selbenix.editions.internal.entitlements.DownloadInfo
import fi.selbenix.editions.internal.entitlements.EditionsDownloadInfoProvider
import fi.selbenix.editions.internal.event.AnalyticsEventWriter
import fi.selbenix.editions.internal.io.OnDiskEditionsProvider
import fi.selbenix.editions.internal.util.DataStorage
import fi.selbenix.editions.reader.TarKeyStore
import fi.selbenix.editions.reader.editions.EditionsReaderActivity
import fi.selbenix.editions.reader.loading.CommonBitmapManagerInfoLoadListener
import fi.selbenix.editions.reader.loading.Factory
import fi.selbenix.editions.reader.loading.IssueLoadContext
import fi.selbenix.editions.reader.loading.TarIndex
import fi.selbenix.editions.reader.model.IssueFileSource
import fi.selbenix.editions.reader.rendering.RuleEngine
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.util.Date
import java.util.UUID

/**
 * Downloads edition packages into `issues/<uuid>/`, prepares them for presentation and makes the
 * reader intent of a downloaded edition. Everything but file work runs on the main thread.
 */
internal class IssueDownloader(
    private val context: Context,
    private val storageLocation: StorageOption,
    private val configProvider: IssueDownloaderConfigProvider,
    private val eventListener: EventListener,
    private val errorHandler: ErrorHandler,
    private val maggioConfigurator: MaggioConfigurator,
    private val onDiskEditionsProvider: OnDiskEditionsProvider,
    private val downloadInfoProvider: EditionsDownloadInfoProvider,
    private val analyticsEventWriter: AnalyticsEventWriter,
) {
    interface EventListener {
        fun onDownloadCancelled(issueValues: ContentValues)
        fun onDownloadResumed(issueValues: ContentValues)
        fun onProcessingCompleted(issueValues: ContentValues)
        fun onProcessingResumed(issueValues: ContentValues)
        fun onProcessingStopped(issueValues: ContentValues)
        fun onDownloadBegan(issueValues: ContentValues)
        fun onDownloadedIssueIsReadyToRead(issueValues: ContentValues)
        fun onDownloadCompleted(issueValues: ContentValues, totalDurationMS: Long)
        fun onDownloadFailed(issueValues: ContentValues)
    }

    fun interface ErrorHandler {
        fun onError(issueValues: ContentValues, exception: Throwable?)
    }

    /** May add to the reader intent before it is handed out. */
    fun interface MaggioConfigurator {
        fun configure(intent: Intent)
    }

    /**
     * For download, success calls onIssueReady and then onDownloadProcessFinished; failure calls
     * only onDownloadProcessFinished with the exception, and cancelled is false in both.
     */
    interface DownloadCallbacks {
        fun onDownloadProcessFinished(uuid: UUID, cancelled: Boolean, exception: Throwable?)
        fun onIssueReady(uuid: UUID, intent: Intent?)
    }

    private val mainHandler = Handler(Looper.getMainLooper())
    private val fsExecutor = ExecutorPool.fsExecutor
    /**
     * Lazy, so the key store and the factory are built only on first use; the factory shares
     * fsExecutor and this key store with the rest of the class.
     */
    private val tarKeyStore by lazy { TarKeyStore(context) }
    private val factory by lazy {
        Factory(RuleEngine(), null, URLDownloadQueue("Editions issue downloads", context), fsExecutor, tarKeyStore)
    }
    /**
     * Running operations by edition id; an entry is removed when its operation finishes, fails or
     * is cancelled.
     */
    private val operations = mutableMapOf<UUID, Operation>()

    /**
     * Null when DataStorage has no directory; each caller turns that into a failure or skips its
     * work.
     */
    private fun issueDir(id: UUID): File? = DataStorage.issueDownloadDir(context, storageLocation, id.toString())

    /**
     * Tags every event with the edition's guid and product_tag taken from the values.
     */
    private fun writeEvent(id: AnalyticsEventId, values: ContentValues) {
        analyticsEventWriter.write(
            Event.create(id.id)
                .withAttribute("edition_id", values.getAsString("guid"))
                .withAttribute("product_tag", values.getAsString("product_tag"))
        )
    }

    /** Starts downloading an edition; progress and the outcome go to [listener]. */
    fun startDownload(id: UUID, values: ContentValues, listener: IssueDownloadCoordinator.DownloadProgressListener): Cancelable =
        Operation(id, values, listener).also {
            // Registered before start runs, so deleteIssue can find and cancel the operation even
            // before its info request exists.
            operations[id] = it
            // Started after the caller got the operation, as the downloader's callbacks always come later.
            mainHandler.post(it::start)
        }

    /** Opens a downloaded edition: [callbacks] get the reader intent, then the end of the process. */
    fun download(id: UUID, values: ContentValues, callbacks: DownloadCallbacks) {
        // Resolved on the calling thread; the checks below run on fsExecutor.
        val dir = issueDir(id)
        fsExecutor.execute {
            try {
                // The marker is created only after a load finishes, so an unfinished or
                // interrupted download fails here.
                if (dir == null || !File(dir, READY_MARKER).exists()) {
                    throw IllegalStateException("Edition $id is not downloaded")
                }
                // Prefers the saved index file; without one, the index is built from issue.tar
                // with the stored key and iv, or with null for both when none is stored.
                val index = IssueLoadContext.readIndex(File(dir, INDEX_FILE)) ?: tarKeyStore.get(id.toString()).let {
                    TarIndex.create(File(dir, ISSUE_TAR), it?.key, it?.iv)
                }
                val intent = EditionsReaderActivity.createIntent(
                    context, id, values.getAsString("name"), values.getAsString("product_tag"), IssueFileSource(dir, index),
                )
                // The configurator changes the intent on the fs thread, before any callback
                // receives it.
                maggioConfigurator.configure(intent)
                // On the main thread the listener hears first, then the analytics event, then the
                // intent, then the end of the process.
                mainHandler.post {
                    eventListener.onDownloadedIssueIsReadyToRead(values)
                    writeEvent(AnalyticsEventId.EDITION_OPENED, values)
                    callbacks.onIssueReady(id, intent)
                    callbacks.onDownloadProcessFinished(id, false, null)
                }
            } catch (e: Exception) {
                Log.error(e)
                mainHandler.post {
                    errorHandler.onError(values, e)
                    callbacks.onDownloadProcessFinished(id, false, e)
                }
            }
        }
    }

    /** Cancels a running download and removes the edition's files and keys. */
    fun deleteIssue(id: UUID, completion: (Boolean) -> Unit) {
        // Posted so the lookup and cancel of the operation happen on the main handler, where
        // Operation's steps also run.
        mainHandler.post {
            operations[id]?.cancel()
            val dir = issueDir(id)
            fsExecutor.execute {
                // A missing directory means nothing to delete; a failing key removal is only
                // logged, so the on-disk state is still cleared.
                dir?.let { Helpers.deleteDirectory(it) }
                try {
                    tarKeyStore.remove(id.toString())
                } catch (e: Exception) {
                    Log.warn(e)
                }
                mainHandler.post {
                    onDiskEditionsProvider.updateOnDiskStateForIssue(id, false, false, null) {
                        // Reports success only when the directory is gone or there never was one.
                        completion(dir?.exists() != true)
                    }
                }
            }
        }
    }

    /**
     * One download attempt; isCanceled also ends the attempt after a failure, so every later
     * callback returns early.
     */
    private inner class Operation(
        private val id: UUID,
        private val values: ContentValues,
        private val listener: IssueDownloadCoordinator.DownloadProgressListener,
    ) : Cancelable, CommonBitmapManagerInfoLoadListener {
        private val startTime = System.currentTimeMillis()
        private var infoRequest: Disposable? = null
        private var loadContext: IssueLoadContext? = null
        override var isCanceled = false

        /**
         * Does nothing if cancel ran before the posted start.
         */
        fun start() {
            if (isCanceled) return
            listener.editionWillStartDownload(id)
            eventListener.onDownloadBegan(values)
            writeEvent(AnalyticsEventId.EDITION_DOWNLOAD_STARTED, values)
            // Results are observed on the main handler, so load and failures run there; a
            // throwable that isn't an Exception is wrapped in one.
            infoRequest = downloadInfoProvider
                .downloadInfo(values.getAsString("guid"), values.getAsBoolean("is_available_free") == true)
                .observeOn(Schedulers.from { mainHandler.post(it) })
                .subscribe(::load, { issueLoadFailed(it as? Exception ?: Exception(it)) })
        }

        private fun load(info: DownloadInfo) {
            if (isCanceled) return
            val dir = issueDir(id) ?: return issueLoadFailed(IllegalStateException("No storage for editions"))
            fsExecutor.execute {
                dir.mkdirs()
                val encrypted = info.issueUrl.path.endsWith(".enc")
                // Server key and iv win; the configured defaults apply only to a URL path ending
                // in .enc. Without a server key, issue.tar.enc gets the defaults, while issue.tar
                // gets null and its key entry is removed.
                val key = info.key ?: configProvider.defaultKey.takeIf { encrypted }
                val iv = info.iv ?: configProvider.defaultIv.takeIf { encrypted }
                try {
                    if (key != null && iv != null) tarKeyStore.put(id.toString(), key, iv) else tarKeyStore.remove(id.toString())
                } catch (e: Exception) {
                    mainHandler.post { issueLoadFailed(e) }
                    return@execute
                }
                mainHandler.post {
                    if (isCanceled) return@post
                    // Marks the edition as on disk but not yet ready before loading begins.
                    onDiskEditionsProvider.updateOnDiskStateForIssue(id, true, false, Date()) {}
                    val issueTar = File(dir, ISSUE_TAR)
                    val coverTar = File(dir, COVER_TAR)
                    // Tells the factory whether each tar already exists and where the partial and
                    // temporary files go inside the edition directory; a null context is reported
                    // as a failure.
                    loadContext = factory.createIssueLoadContext(
                        id.toString(), info.issueUrl, info.issueLength, info.issueVersion, issueTar.exists(),
                        info.coverUrl, info.coverLength, info.coverVersion, coverTar.exists(),
                        issueTar, coverTar, File(dir, "$ISSUE_TAR.partial"), File(dir, "$COVER_TAR.partial"),
                        File(dir, INDEX_FILE), File(dir, "$INDEX_FILE.tmp"), this,
                    )?.also { it.start() } ?: return@post issueLoadFailed(IllegalStateException("Could not load edition $id"))
                }
            }
        }

        override fun issueLoadProgress(bytesDownloaded: Long, bytesTotal: Long, isBeingPreparedForPresentation: Boolean) {
            if (isCanceled) return
            // 50 of 200 bytes gives 0.25; a total of zero or less gives 0, and a count above the
            // total is clamped to 1.
            val progress = if (bytesTotal > 0) (bytesDownloaded.toFloat() / bytesTotal).coerceIn(0f, 1f) else 0f
            listener.editionDownloadProgress(id, progress, bytesDownloaded, bytesTotal, isBeingPreparedForPresentation)
        }

        override fun issueLoadFinished(index: TarIndex) {
            if (isCanceled) return
            val dir = issueDir(id) ?: return
            fsExecutor.execute {
                // Written on fsExecutor before the state is set ready, so download finds the
                // marker once the edition is reported complete.
                File(dir, READY_MARKER).createNewFile()
                mainHandler.post {
                    if (isCanceled) return@post
                    // Removed before the asynchronous state update; listeners and analytics run in
                    // its completion.
                    operations.remove(id)
                    onDiskEditionsProvider.updateOnDiskStateForIssue(id, true, true, Date()) {
                        eventListener.onProcessingCompleted(values)
                        eventListener.onDownloadCompleted(values, System.currentTimeMillis() - startTime)
                        writeEvent(AnalyticsEventId.EDITION_DOWNLOAD_COMPLETED, values)
                        listener.editionDidDownload(id)
                    }
                }
            }
        }

        override fun issueLoadFailed(exception: Exception) {
            if (isCanceled) return
            // Sets the flag so a second failure or a later cancel reports nothing more.
            isCanceled = true
            operations.remove(id)
            eventListener.onDownloadFailed(values)
            errorHandler.onError(values, exception)
            writeEvent(AnalyticsEventId.EDITION_DOWNLOAD_FAILED, values)
            listener.editionDidFailDownload(id, exception)
        }

        override fun cancel() {
            if (isCanceled) return
            isCanceled = true
            // Stops whichever stage is running: the info request or the package load.
            infoRequest?.dispose()
            loadContext?.cancel()
            operations.remove(id)
            eventListener.onDownloadCancelled(values)
            writeEvent(AnalyticsEventId.EDITION_DOWNLOAD_CANCELLED, values)
            listener.editionDownloadCanceled(id)
        }
    }

    companion object {
        /**
         * The file name download checks for readiness; the names below are the files inside each
         * edition directory.
         */
        const val READY_MARKER = "readyToBePreparedForPresentation"
        const val ISSUE_TAR = "issue.tar"
        const val COVER_TAR = "cover.tar"
        const val INDEX_FILE = "index"
    }
}
