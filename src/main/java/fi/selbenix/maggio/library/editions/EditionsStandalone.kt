/*
 * Wraps an Editions instance and builds a download coordinator, a tap handler and a deleter around
 * it, all sharing that instance's presenter and download managers. A feed update emits UPDATING on
 * the cycle flow, then UPDATED or UPDATE_FAILED on the update flow, then FINISHED; the suspend
 * variant resumes once that callback has run. Download errors from the coordinator are collected
 * on the main scope and shown as long toasts, unless the paywall presenter takes them. Logout
 * cancels active downloads and then deletes every downloaded edition.
 */
package fi.selbenix.maggio.library.editions

import android.content.Context
import android.widget.Toast
import fi.selbenix.Richie
import fi.selbenix.common.Log
import fi.selbenix.common.Scopes
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.editions.DownloadInfoException
import fi.selbenix.editions.Edition
import fi.selbenix.editions.Editions
import fi.selbenix.editions.EditionsConfiguration
import fi.selbenix.editions.reader.bookmarks.BookmarksGateway
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.analytics.EditionsScreenIdUpdatingAnalytics
import fi.selbenix.maggio.library.analytics.LibraryAnalyticsEventLogger
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.util.ForegroundToastPoster
import fi.selbenix.maggio.library.util.LocaleContext
import kotlin.coroutines.resume
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.suspendCancellableCoroutine

class EditionsStandalone(
    editions: Editions,
    context: Context,
    downloadFailurePaywallPresenter: EditionsDownloadFailurePaywallPresenter,
    private val toastPoster: ForegroundToastPoster,
    private val localeContext: LocaleContext,
) {
    enum class UpdateCycleState {
        UPDATING,
        FINISHED,
    }

    enum class UpdateState {
        UPDATE_FAILED,
        UPDATED,
    }

    /**
     * With two extra slots and DROP_OLDEST, tryEmit always succeeds. States emitted while nothing
     * collects are not replayed, and a slow collector loses the oldest buffered ones.
     */
    private val updateFeedMutableFlow = MutableSharedFlow<UpdateState>(extraBufferCapacity = 2, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    val updateFlow: SharedFlow<UpdateState> = updateFeedMutableFlow.asSharedFlow()

    private val updateCycleMutableFlow = MutableSharedFlow<UpdateCycleState>(extraBufferCapacity = 2, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    val updateCycleFlow: SharedFlow<UpdateCycleState> = updateCycleMutableFlow.asSharedFlow()

    val editions = editions

    /**
     * The tap handler gets this same coordinator, so downloads started by taps report through the
     * errorFlow collected in init.
     */
    val downloadCoordinator = EditionsDownloadCoordinator(
        editionPresenter = editions.editionPresenter,
        downloadedEditionsManager = editions.downloadedEditionsManager,
    )

    val editionTapHandler = EditionTapHandler(
        context = context,
        downloadedEditionsProvider = editions.downloadedEditionsProvider,
        editionPresenter = editions.editionPresenter,
        downloadCoordinator = downloadCoordinator,
    )

    val editionsDeleter = EditionsDeleter(
        manager = editions.downloadedEditionsManager,
    )

    init {
        // The collector is started at construction and lives as long as Scopes.main does, not as
        // long as this object.
        downloadCoordinator.errorFlow.onEach { error ->
            // Download info failures may be handled by the paywall presenter instead of an error toast.
            when (val throwable = error.error) {
                is DownloadInfoException -> {
                    if (!downloadFailurePaywallPresenter.handleEditionDidFailLoading(error.edition, throwable)) {
                        val message =
                            if (throwable == DownloadInfoException.NoEntitlements) {
                                localeContext.getString(R.string.ui_error_downloading_edition_no_entitlements)
                            } else {
                                throwable.message
                            }
                        showError(message)
                    }
                }
                else -> {
                    // Errors of any other type, or a null error, fall back to the generic text in
                    // showError.
                    showError(throwable?.message)
                }
            }
        }.launchIn(Scopes.main)
    }

    fun updateFeed() {
        updateFeed {}
    }

    private fun updateFeed(handler: () -> Unit) {
        // The order is UPDATING before the request starts, then the result, then FINISHED, then
        // the handler. A collector of both flows therefore sees the outcome before the cycle ends.
        updateCycleMutableFlow.tryEmit(UpdateCycleState.UPDATING)
        editions.updateFeed { success ->
            updateFeedMutableFlow.tryEmit(if (success) UpdateState.UPDATED else UpdateState.UPDATE_FAILED)
            updateCycleMutableFlow.tryEmit(UpdateCycleState.FINISHED)
            handler()
        }
    }

    /**
     * A null message is replaced by the literal "Unknown error" before it is formatted into the
     * localized string.
     */
    private fun showError(message: String?) {
        toastPoster.post(
            localeContext.getString(
                R.string.ui_error_downloading_edition,
                message ?: "Unknown error",
            ),
            Toast.LENGTH_LONG,
        )
    }

    /** Opens a downloaded edition, or downloads it and opens it then. */
    fun openEdition(edition: Edition) = editionTapHandler.handleTap(edition)

    suspend fun refreshEditions() = suspendUpdateFeed()

    fun cleanupOnLogout() {
        // The work is launched, so this returns before any download is cancelled or any file is
        // deleted.
        Scopes.main.launchWithOuterScope {
            // Iterates a toMap snapshot, so cancelling cannot change the map being looped over.
            downloadCoordinator.getActiveDownloads().toMap().forEach { (_, downloadInfo) ->
                downloadInfo.cancel()
            }
            // The list is read after the cancellations, so it holds only editions that are already
            // downloaded.
            val downloadedEditions = editions.downloadedEditionsProvider.downloadedEditions().map { it.edition }
            downloadedEditions.forEach { edition ->
                Log.debug("Deleting edition ${edition.title}")
                editionsDeleter.deleteEdition(edition)
            }
        }
    }

    /**
     * Resumes from the feed callback. If the caller is cancelled first, the later resume is
     * ignored, and the update itself keeps running.
     */
    suspend fun suspendUpdateFeed() = suspendCancellableCoroutine<Unit> { continuation ->
        updateFeed {
            continuation.resume(Unit)
        }
    }

    companion object {
        suspend fun create(
            richie: Richie,
            tokenProvider: TokenProvider,
            application: Context,
            userProfile: UserProfile,
            paywallPresenter: EditionsDownloadFailurePaywallPresenter,
            toastPoster: ForegroundToastPoster,
            localeContext: LocaleContext,
            bookmarksProvider: BookmarksGateway,
        ): EditionsStandalone? {
            // Any Throwable from richie.editions is logged and turns the result into null, so
            // callers get null instead of an exception.
            val impl = try {
                richie.editions(
                    tokenProvider = tokenProvider,
                    analyticsListener = EditionsScreenIdUpdatingAnalytics(LibraryAnalyticsEventLogger),
                    configuration = EditionsConfiguration(
                        storageLocation = userProfile.storageLocation,
                    ),
                    bookmarksGateway = bookmarksProvider,
                )
            } catch (e: Throwable) {
                Log.warn(e)
                null
            }
            return impl?.let {
                EditionsStandalone(
                    editions = impl,
                    context = application,
                    downloadFailurePaywallPresenter = paywallPresenter,
                    toastPoster = toastPoster,
                    localeContext = localeContext,
                )
            }
        }
    }
}
