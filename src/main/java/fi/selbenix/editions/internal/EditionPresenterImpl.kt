/*
 * Manages downloading and opening editions, keyed by edition UUID. downloadEdition hands each
 * download to IssueDownloadCoordinator and keeps the returned Cancelable in downloadOperations
 * until a terminal callback removes it. It passes coordinator events on to the caller's listener,
 * using the captured Edition in place of the id. The two opening paths first check that the
 * edition is downloaded. They then register a callback in issueDownloaderListeners, so a second
 * open of the same edition is refused while one is pending, and ask IssueDownloader to produce the
 * reader Intent. The starting-page overloads store a zero-based page index in ReadingProgressStore
 * before delegating, and the suspend downloadEdition wraps the callback API for coroutines.
 */
package fi.selbenix.editions.internal

import android.content.ContentValues
import android.content.Context
import android.content.Intent

import fi.selbenix.common.Log
import fi.selbenix.common.interfaces.Cancelable
import fi.selbenix.common.promise.ProviderSingleWrapper
import fi.selbenix.common.utils.RichieErrorReporting
import fi.selbenix.editions.DownloadProgressListener
import fi.selbenix.editions.DownloadedEditionsProvider
import fi.selbenix.editions.Edition
import fi.selbenix.editions.EditionPresenter
import fi.selbenix.editions.OpenError
import fi.selbenix.editions.internal.catalog.IssueDownloadCoordinator
import fi.selbenix.editions.internal.io.OnDiskEditionsProvider
import fi.selbenix.editions.internal.service.IssueDownloader
import fi.selbenix.editions.reader.editions.ReadingProgressStore

import java.util.UUID
import java.util.concurrent.CancellationException

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

/**
 * The default spreadSelectionFrameColor literal is a Long because it exceeds Int.MAX_VALUE, so
 * toInt() keeps its 32 bits as an ARGB colour int. Both open paths send that value as an Intent
 * extra.
 */
internal class EditionPresenterImpl(
    context: Context,
    internal val onDiskEditionsProvider: OnDiskEditionsProvider,
    private val downloadedEditionsProvider: DownloadedEditionsProvider,
    private val issueDownloaderProvider: ProviderSingleWrapper<IssueDownloader?>,
    var spreadSelectionFrameColor: Int = 0xFF3B79BF.toInt()
) : EditionPresenter {
    /**
     * Only the starting-page overloads write to this store, and they do so before the open begins.
     */
    private val progressStore = ReadingProgressStore(context)
    private val editionDownloadCoordinator: IssueDownloadCoordinator =
        IssueDownloadCoordinator(context, issueDownloaderProvider)

    /**
     * Holds at most one entry per edition being opened, and a non-null entry makes any further
     * open of that id fail. The entry is removed by onIssueReady, by onDownloadProcessFinished, or
     * when no downloader is available. Both callbacks may run, and removing an absent key does
     * nothing.
     */
    internal val issueDownloaderListeners: MutableMap<UUID, IssueDownloader.DownloadCallbacks?> =
        mutableMapOf()
    /**
     * An entry stays here until a terminal coordinator callback removes it. A leftover entry whose
     * isCanceled is true counts as not running.
     */
    internal val downloadOperations: MutableMap<UUID, Cancelable> = mutableMapOf()


    override fun downloadEdition(
        edition: Edition,
        downloadProgressListener: DownloadProgressListener
    ): Cancelable? {
        val editionId = edition.id
        val onDiskData = onDiskEditionsProvider.onDiskEditions[editionId]
        val cancelable = downloadOperations[editionId]
        // The existing Cancelable is returned without attaching the new downloadProgressListener,
        // so events keep going only to the first caller's listener.
        if (cancelable != null && !cancelable.isCanceled) { // download already in progress
            return cancelable
        }
        // An edition already on disk is reported synchronously as a failure, and null is returned
        // instead of a Cancelable.
        if (onDiskData != null && onDiskData.isReadyToBePreparedForPresentation) {
            downloadProgressListener.editionDidFailDownload(
                edition,
                Exception("Edition $editionId is already downloaded")
            )
            return null
        }

        // The ContentValues hold the edition fields that the downloader keys on (see
        // downloadValuesFromEdition).
        val values = downloadValuesFromEdition(edition)
        val downloadOperation = editionDownloadCoordinator.downloadIssue(editionId, values,
            object : IssueDownloadCoordinator.DownloadProgressListener {
                override fun editionDidDownload(editionId: UUID) {
                    Log.debug { "edition id: $editionId" }
                    // The entry is removed before the caller is notified, so a download started
                    // from inside the callback is not blocked by a stale entry.
                    downloadOperations.remove(editionId)
                    // The caller hears of success only after the on-disk list has been refreshed,
                    // so a lookup in onDiskEditions from its callback already sees this edition.
                    onDiskEditionsProvider.refresh {
                        downloadProgressListener.editionDidDownload(edition)
                    }
                }

                override fun editionDidFailDownload(editionId: UUID, exception: Throwable?) {
                    Log.debug { "edition id: $editionId, exception: $exception" }
                    downloadOperations.remove(editionId)
                    downloadProgressListener.editionDidFailDownload(edition, exception)
                }

                override fun editionDownloadCanceled(editionId: UUID) {
                    Log.debug { "edition id: $editionId" }
                    downloadOperations.remove(editionId)
                    downloadProgressListener.editionDownloadCanceled(edition)
                }

                override fun editionDownloadProgress(
                    editionId: UUID,
                    progress: Float,
                    downloadedBytes: Long,
                    expectedTotalBytes: Long,
                    isBeingPreparedForPresentation: Boolean
                ) {
                    Log.verbose { "edition id: $editionId, progress: $progress, downloaded bytes: $downloadedBytes, expected total bytes: $expectedTotalBytes, is being prepared for presentation: $isBeingPreparedForPresentation" }
                    downloadProgressListener.editionDownloadProgress(
                        edition,
                        progress,
                        isBeingPreparedForPresentation,
                        downloadedBytes,
                        expectedTotalBytes
                    )
                }

                override fun editionWillStartDownload(editionId: UUID) {
                    Log.debug { "edition id: $editionId" }
                    downloadProgressListener.editionWillStartDownload(edition)
                }
            }
        )
        // A later call for the same id returns this stored operation until a terminal callback
        // removes it.
        downloadOperations[editionId] = downloadOperation
        return downloadOperation
    }

    override fun getOpenEditionIntent(
        edition: Edition,
        startingPage: Int,
        onIntentReady: (Intent?, OpenError?) -> Unit
    ) {
        // startingPage is one-based, so page 1 stores index 0 and page 5 stores index 4.
        progressStore.storeCurrentIndex(edition.id, startingPage - 1)
        getOpenEditionIntent(edition, onIntentReady)
    }

    override fun openEdition(
        edition: Edition,
        context: Context,
        startingPage: Int,
        onFinishedOpening: (OpenError?) -> Unit
    ) {
        progressStore.storeCurrentIndex(edition.id, startingPage - 1)
        openEdition(edition, context, onFinishedOpening)
    }

    override fun getOpenEditionIntent(
        edition: Edition,
        onIntentReady: (Intent?, OpenError?) -> Unit
    ) {
        val editionId = edition.id

        if (!downloadedEditionsProvider.isEditionDownloaded(edition.id)) {
            onIntentReady(null, OpenError.EDITION_NOT_DOWNLOADED)
            return
        }

        // Refuses a second concurrent open of the same edition rather than queueing it.
        if (issueDownloaderListeners[editionId] != null) {
            onIntentReady(null, OpenError.EDITION_ALREADY_BEING_OPENED)
            return
        }

        val listener = object : IssueDownloader.DownloadCallbacks {
            // Set by onIssueReady so that onDownloadProcessFinished does not report an error after
            // the Intent has already been delivered.
            var onIssueReadyReceived = false

            override fun onDownloadProcessFinished(
                uuid: UUID,
                cancelled: Boolean,
                exception: Throwable?
            ) {
                Log.debug { "uuid: $uuid, cancelled: $cancelled, error: $exception" }
                // An error goes to the caller only if no Intent arrived and the process was not
                // canceled. A canceled process calls onIntentReady with nothing at all.
                if (!onIssueReadyReceived && !cancelled) {
                    onIntentReady(null, OpenError.EDITION_OPENING_ERROR)
                    Log.error("Error opening edition: $exception")
                }
                issueDownloaderListeners.remove(uuid)
            }

            override fun onIssueReady(uuid: UUID, intent: Intent?) {
                Log.debug { "uuid: $uuid" }
                onIssueReadyReceived = true

                if (intent == null) {
                    Log.error("Unable to open issue.")
                    onIntentReady(null, OpenError.EDITION_OPENING_ERROR)
                } else {
                    // The reader receives the product tag and the frame colour as extras on the
                    // Intent the downloader produced.
                    intent.putExtra("ProductTag", edition.productTag)
                    intent.putExtra(
                        "MaggioSpreadSelectionColor",
                        spreadSelectionFrameColor
                    )
                    onIntentReady(intent, null)
                }
                issueDownloaderListeners.remove(uuid)
            }
        }
        // The listener is registered before the downloader lookup, so the null-downloader branch
        // must remove it again or later opens of this edition would be refused.
        issueDownloaderListeners[editionId] = listener

        val editionValues = downloadValuesFromEdition(edition)
        val downloader = getIssueDownloader()
        if (downloader == null) {
            issueDownloaderListeners.remove(editionId)
            onIntentReady(null, OpenError.EDITION_OPENING_ERROR)
            return
        }
        downloader.download(editionId, editionValues, listener)
    }

    override fun openEdition(
        edition: Edition,
        context: Context,
        onFinishedOpening: (OpenError?) -> Unit
    ) {
        val editionId = edition.id

        if (!downloadedEditionsProvider.isEditionDownloaded(edition.id)) {
            onFinishedOpening(OpenError.EDITION_NOT_DOWNLOADED)
            return
        }

        if (issueDownloaderListeners[editionId] != null) {
            onFinishedOpening(OpenError.EDITION_ALREADY_BEING_OPENED)
            return
        }

        val listener = object : IssueDownloader.DownloadCallbacks {
            var onIssueReadyReceived = false

            override fun onDownloadProcessFinished(
                uuid: UUID,
                cancelled: Boolean,
                exception: Throwable?
            ) {
                Log.debug { "uuid: $uuid, cancelled: $cancelled, error: $exception" }
                if (!onIssueReadyReceived && !cancelled) {
                    onFinishedOpening(OpenError.EDITION_OPENING_ERROR)
                    Log.error("Error opening edition: $exception")
                }
                issueDownloaderListeners.remove(uuid)
            }

            override fun onIssueReady(uuid: UUID, intent: Intent?) {
                Log.debug { "uuid: $uuid" }
                onIssueReadyReceived = true

                if (intent == null) {
                    Log.error("Unable to open issue.")
                    onFinishedOpening(OpenError.EDITION_OPENING_ERROR)
                } else {
                    intent.putExtra("ProductTag", edition.productTag)
                    intent.putExtra(
                        "MaggioSpreadSelectionColor",
                        spreadSelectionFrameColor
                    )
                    val title = edition.title
                    val productTag = edition.productTag
                    val bookId = edition.id
                    RichieErrorReporting.addBreadcrumb("Opening Edition, title: '$title', product tag: '$productTag', id: '$bookId'")

                    // FLAG_ACTIVITY_NEW_TASK lets startActivity work when the given context is not
                    // an Activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(intent)
                    // Null signals success, and it is sent only after startActivity returns.
                    onFinishedOpening(null)
                }
                issueDownloaderListeners.remove(uuid)
            }
        }
        issueDownloaderListeners[editionId] = listener

        val editionValues = downloadValuesFromEdition(edition)
        val downloader = getIssueDownloader()
        if (downloader == null) {
            issueDownloaderListeners.remove(editionId)
            onFinishedOpening(OpenError.EDITION_OPENING_ERROR)
            return
        }
        downloader.download(editionId, editionValues, listener)
    }

    /**
     * Suspends until the download ends. It returns on success and throws the failure's exception
     * (or a generic one when it is null), or CancellationException on cancel. Unlike the callback
     * overload, a running download makes it throw instead of joining that download. An edition
     * already on disk also throws, because that path reports editionDidFailDownload synchronously.
     * Progress events are ignored, and the Cancelable is not exposed.
     */
    suspend fun downloadEdition(edition: Edition) = suspendCoroutine { continuation ->
        val running = downloadOperations[edition.id]
        if (running != null && !running.isCanceled) {
            continuation.resumeWithException(Exception("Edition ${edition.id} is already being downloaded"))
            return@suspendCoroutine
        }
        downloadEdition(edition, object : DownloadProgressListener {
            override fun editionWillStartDownload(edition: Edition) {
            }

            override fun editionDownloadProgress(
                edition: Edition,
                progress: Float,
                isBeingPreparedForPresentation: Boolean,
                bytesDownloaded: Long,
                bytesTotal: Long,
            ) {

            }

            override fun editionDidDownload(edition: Edition) {
                continuation.resume(Unit)
            }

            override fun editionDidFailDownload(edition: Edition, exception: Throwable?) {
                continuation.resumeWithException(exception ?: Exception("Unknown error"))
            }

            override fun editionDownloadCanceled(edition: Edition) {
                continuation.resumeWithException(CancellationException())
            }

        })
    }

    /**
     * The id is stored as its string form under "guid", and every other value is copied unchanged
     * from the Edition.
     */
    private fun downloadValuesFromEdition(edition: Edition): ContentValues {
        val values = ContentValues()
        values.put("package_version", edition.packageVersion)
        values.put("metadata_version", edition.metadataVersion)
        values.put("name", edition.title)
        values.put("product_name", edition.productName)
        values.put("guid", edition.id.toString())
        values.put("is_available_free", edition.isFree)
        values.put("product_tag", edition.productTag)
        values.put("organization_tag", edition.organizationTag)
        return values
    }

    /**
     * The result may be null. Both open paths then report EDITION_OPENING_ERROR.
     */
    private fun getIssueDownloader(): IssueDownloader? {
        return issueDownloaderProvider.get()
    }
}
