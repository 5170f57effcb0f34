/*
 * Tracks edition downloads started through the presenter and publishes a copy of the current set
 * of downloads on a shared flow after each change. download starts the work and registers this
 * object as the progress listener. The listener callbacks then replace, remove or fail each
 * download's entry, which is keyed by edition id. A finished download asks for the edition to be
 * opened only if the shared openEditionAfterDownload flag is still true. Failures are reported on
 * errorFlow, and cancel also deletes the stored edition.
 */
package fi.selbenix.maggio.library.editions

import fi.selbenix.common.Log
import fi.selbenix.common.Scopes
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.common.interfaces.Cancelable
import fi.selbenix.editions.DownloadProgressListener
import fi.selbenix.editions.DownloadedEditionsManager
import fi.selbenix.editions.Edition
import fi.selbenix.editions.EditionPresenter
import fi.selbenix.maggio.library.editions.EditionDownloadState.CANCELLED
import fi.selbenix.maggio.library.editions.EditionDownloadState.DOWNLOADING
import fi.selbenix.maggio.library.editions.EditionDownloadState.PREPARING_FOR_PRESENTATION
import java.util.UUID
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

class EditionsDownloadCoordinator(
    private val editionPresenter: EditionPresenter,
    private val downloadedEditionsManager: DownloadedEditionsManager
) : DownloadProgressListener {
    private var openEditionAfterDownload: Boolean = false
    /**
     * Both maps are keyed by edition id; an entry is added by download and removed on success,
     * failure or cancel.
     */
    private val activeDownloads: MutableMap<UUID, EditionDownloadInformation> = mutableMapOf()
    private val cancelables: MutableMap<UUID, Cancelable> = mutableMapOf()
    /**
     * No replay is configured, so an emission made while nobody collects is dropped;
     * getActiveDownloads gives the current state instead.
     */
    private val _activeDownloadsFlow = MutableSharedFlow<Map<UUID, EditionDownloadInformation>>()
    val activeDownloadsFlow: SharedFlow<Map<UUID, EditionDownloadInformation>> =
        _activeDownloadsFlow.asSharedFlow()

    private val _openEditionRequestFlow = MutableSharedFlow<OpenEditionRequest>()
    val openEditionRequestFlow: SharedFlow<OpenEditionRequest> = _openEditionRequestFlow.asSharedFlow()

    private val _errorFlow = MutableSharedFlow<ErrorResult>()
    val errorFlow: SharedFlow<ErrorResult> = _errorFlow.asSharedFlow()

    /**
     * Returns the internal mutable map itself, not a snapshot.
     */
    fun getActiveDownloads(): Map<UUID, EditionDownloadInformation> = activeDownloads

    private fun cancelDownload(edition: Edition) {
        Scopes.main.launch { cancel(edition) }
    }

    private fun downloadFailed(edition: Edition, exception: Throwable?) {
        Scopes.main.launch {
            cancelables.remove(edition.id)
            activeDownloads.remove(edition.id)
            notifyActiveDownloads()
            _errorFlow.emit(ErrorResult(edition, exception))
        }
    }

    private suspend fun notifyActiveDownloads() {
        // toMap copies the map, so collectors are not affected by later mutations.
        _activeDownloadsFlow.emit(activeDownloads.toMap())
    }

    suspend fun cancel(edition: Edition) {
        cancelables[edition.id]?.cancel()
        cancelables.remove(edition.id)
        // The CANCELLED entry is emitted and then removed, so collectors briefly see the cancelled
        // state before the entry disappears.
        activeDownloads[edition.id] = EditionDownloadInformation(
            edition,
            0f,
            CANCELLED
        ) {}
        notifyActiveDownloads()
        activeDownloads.remove(edition.id)
        notifyActiveDownloads()

        // Deletes the stored edition with an empty completion block.
        downloadedEditionsManager.deleteEdition(edition.id) {
        }
    }

    fun cancelOpenEditionAfterDownload() {
        openEditionAfterDownload = false
    }

    // Note that this already starts the download
    fun download(edition: Edition, pageToOpen: Int? = null) {
        // If the presenter returns no cancel handle, nothing is recorded.
        val cancelable = editionPresenter.downloadEdition(edition, this) ?: return
        // The flag is shared by all downloads: starting A with nothing active sets it true, and
        // starting B while A runs sets it false, so neither A nor B opens on completion.
        openEditionAfterDownload = activeDownloads.isEmpty()
        cancelables[edition.id] = cancelable
        activeDownloads[edition.id] = EditionDownloadInformation(
            edition,
            -1f,
            DOWNLOADING,
            pageToOpen
        ) { cancelDownload(edition) }
        Scopes.main.launch { notifyActiveDownloads() }
    }

    override fun editionDidDownload(edition: Edition) {
        Scopes.main.launchWithOuterScope {
            // pageToOpen is read before the entry is removed, because removing the entry discards
            // it.
            val pageToOpen = activeDownloads[edition.id]?.pageToOpen
            cancelables.remove(edition.id)
            activeDownloads.remove(edition.id)
            notifyActiveDownloads()
            if (openEditionAfterDownload) {
                _openEditionRequestFlow.emit(OpenEditionRequest(edition, pageToOpen))
            }
        }
    }

    override fun editionDidFailDownload(edition: Edition, exception: Throwable?) {
        downloadFailed(edition, exception)
    }

    /**
     * Cleanup for a cancel is done in cancel itself.
     */
    override fun editionDownloadCanceled(edition: Edition) {
        // no-op
    }

    override fun editionDownloadProgress(
        edition: Edition,
        progress: Float,
        isBeingPreparedForPresentation: Boolean,
        downloadedBytes: Long,
        expectedTotalBytes: Long
    ) {
        // Once the edition is being prepared for presentation, its cancel action does nothing.
        val cancelBlock = if (isBeingPreparedForPresentation) {
            {/* no-op */}
        } else {
            { cancelDownload(edition) }
        }
        val state = if (isBeingPreparedForPresentation) {
            PREPARING_FOR_PRESENTATION
        } else {
            DOWNLOADING
        }
        activeDownloads[edition.id] = EditionDownloadInformation(
            edition = edition,
            progress = progress,
            state = state,
            pageToOpen = activeDownloads[edition.id]?.pageToOpen,
            cancel = cancelBlock
        )

        Log.debug("Updating download information from download: $progress")

        Scopes.main.launch {
            notifyActiveDownloads()
        }
    }

    override fun editionWillStartDownload(edition: Edition) {
        activeDownloads[edition.id] = EditionDownloadInformation(
            edition,
            0f,
            DOWNLOADING,
            activeDownloads[edition.id]?.pageToOpen
        ) { cancelDownload(edition) }
        Scopes.main.launch { notifyActiveDownloads() }
    }
}
