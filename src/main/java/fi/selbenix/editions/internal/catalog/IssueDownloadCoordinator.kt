/*
 * Starts edition downloads on the issue downloader, which may not exist yet when a download is
 * asked for. If it is there the call goes straight through; otherwise a Cancelable waits on the
 * provider's single and starts the download when the downloader arrives. Cancelling either drops
 * the wait or cancels the started download.
 */
package fi.selbenix.editions.internal.catalog

import android.content.ContentValues
import android.content.Context
import fi.selbenix.common.interfaces.Cancelable
import fi.selbenix.common.promise.ProviderSingleWrapper
import fi.selbenix.editions.internal.service.IssueDownloader
import java.util.UUID

/**
 * Starts edition downloads on the issue downloader, waiting for it when the SDK is still being
 * initialised. A cancel before the downloader is there drops the request.
 */
internal class IssueDownloadCoordinator(
    private val context: Context,
    private val issueDownloaderProvider: ProviderSingleWrapper<IssueDownloader?>,
) {
    interface DownloadProgressListener {
        fun editionDidDownload(editionId: UUID)
        fun editionDidFailDownload(editionId: UUID, exception: Throwable?)
        fun editionDownloadCanceled(editionId: UUID)
        fun editionDownloadProgress(
            editionId: UUID,
            progress: Float,
            downloadedBytes: Long,
            expectedTotalBytes: Long,
            isBeingPreparedForPresentation: Boolean,
        )
        fun editionWillStartDownload(editionId: UUID)
    }

    fun downloadIssue(id: UUID, values: ContentValues, listener: DownloadProgressListener): Cancelable {
        // Downloader already available: its own Cancelable is returned and no waiting object is
        // made.
        issueDownloaderProvider.get()?.let { return it.startDownload(id, values, listener) }
        return object : Cancelable {
            private var operation: Cancelable? = null
            override var isCanceled = false
            /**
             * Emits once the downloader is known; after a cancel, or with a null downloader, no
             * download starts and operation stays null.
             */
            private val waiting = issueDownloaderProvider.single.subscribe { downloader ->
                if (!isCanceled) operation = downloader?.startDownload(id, values, listener)
            }

            override fun cancel() {
                isCanceled = true
                waiting.dispose()
                // With no started operation no downloader will report the cancel, so the listener
                // is told here.
                operation?.cancel() ?: listener.editionDownloadCanceled(id)
            }
        }
    }
}
