/*
 * Sends every tap to one of three paths, and opens editions whose downloads the coordinator
 * reports as finished. The constructor subscribes to the coordinator's open-request flow, so an
 * edition that handleTap passes to download comes back through that flow and is opened with the
 * page it carried. Opening runs on the main scope, and failures are logged and shown to the user
 * in most cases.
 */
package fi.selbenix.maggio.library.editions

import android.content.Context
import android.widget.Toast
import fi.selbenix.common.Log
import fi.selbenix.common.Scopes
import fi.selbenix.editions.DownloadedEditionsProvider
import fi.selbenix.editions.Edition
import fi.selbenix.editions.EditionPresenter
import fi.selbenix.editions.OpenError
import fi.selbenix.editions.openEditionAsync
import fi.selbenix.maggio.library.standalone.R
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

/**
 * What a tap on an edition does: a downloaded edition opens (at [page] if given), a downloading
 * one is cancelled, any other starts downloading and opens when done.
 */
class EditionTapHandler(
    private val context: Context,
    private val downloadedEditionsProvider: DownloadedEditionsProvider,
    private val editionPresenter: EditionPresenter,
    private val downloadCoordinator: EditionsDownloadCoordinator,
) {
    /**
     * Collection runs in Scopes.main for as long as that scope lives. Each request the coordinator
     * emits is opened with its own pageToOpen.
     */
    init {
        downloadCoordinator.openEditionRequestFlow
            .onEach { open(it.edition, it.pageToOpen) }
            .launchIn(Scopes.main)
    }

    fun handleTap(edition: Edition, page: Int? = null) {
        // The lookup is made before the branch, but the downloaded check comes first. An edition
        // that is downloaded and also in the active map is opened, not cancelled.
        val download = downloadCoordinator.getActiveDownloads()[edition.id]
        when {
            downloadedEditionsProvider.isEditionDownloaded(edition.id) -> Scopes.main.launch { open(edition, page) }
            download != null -> download.cancel()
            else -> downloadCoordinator.download(edition, page)
        }
    }

    private suspend fun open(edition: Edition, page: Int?) {
        // openEditionAsync returns null on success, which ends the method here. Any non-null
        // result is an OpenError.
        val error = editionPresenter.openEditionAsync(edition, context, page) ?: return
        Log.warn("Opening edition ${edition.id} failed: $error")
        // A second tap while the edition is still opening only logs, so the user sees no error
        // toast for it.
        if (error != OpenError.EDITION_ALREADY_BEING_OPENED) {
            Toast.makeText(context, R.string.ui_error_generic_issue_open_error, Toast.LENGTH_LONG).show()
        }
    }
}
