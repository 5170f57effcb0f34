/*
 * The host-facing contract for editions: downloading, opening in the reader, the errors opening
 * can report and the callbacks a download goes through. Both operations have overloads with and
 * without a 1-based starting page.
 */
package fi.selbenix.editions

import android.content.Context
import android.content.Intent
import fi.selbenix.common.interfaces.Cancelable

/**
 * Downloads editions and opens downloaded ones in the reader. Pages are 1-based.
 */
interface EditionPresenter {
    /**
     * The returned Cancelable stops the download; a null result leaves nothing to cancel.
     */
    fun downloadEdition(edition: Edition, downloadProgressListener: DownloadProgressListener): Cancelable?
    fun getOpenEditionIntent(edition: Edition, startingPage: Int, onIntentReady: (Intent?, OpenError?) -> Unit)
    fun getOpenEditionIntent(edition: Edition, onIntentReady: (Intent?, OpenError?) -> Unit)
    fun openEdition(edition: Edition, context: Context, startingPage: Int, onFinishedOpening: (OpenError?) -> Unit)
    fun openEdition(edition: Edition, context: Context, onFinishedOpening: (OpenError?) -> Unit)
}

/**
 * Passed to the open callbacks in place of an intent when opening fails.
 */
enum class OpenError {
    EDITION_NOT_DOWNLOADED,
    EDITION_ALREADY_BEING_OPENED,
    EDITION_OPENING_ERROR,
}

/**
 * Callbacks for one edition's download, from the start through progress to exactly one of done,
 * failed or cancelled.
 */
interface DownloadProgressListener {
    fun editionWillStartDownload(edition: Edition)
    fun editionDownloadProgress(
        edition: Edition,
        progress: Float,
        isBeingPreparedForPresentation: Boolean,
        bytesDownloaded: Long,
        bytesTotal: Long,
    )
    fun editionDidDownload(edition: Edition)
    fun editionDidFailDownload(edition: Edition, exception: Throwable?)
    fun editionDownloadCanceled(edition: Edition)
}
