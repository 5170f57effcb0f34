/*
 * Opens an edition on request: it gets the standalone editions component, resolves the edition
 * (updating the feed once if the first lookup finds nothing), asks the library view to show the
 * product and then passes the tap to the component's tap handler at the requested page. If the
 * component or the edition cannot be had, an error alert is shown instead. If the library view
 * does not show the edition, or its controller is unavailable, navigation falls back to the issue
 * bookmark.
 */
package fi.selbenix.maggio.library.editions

import android.content.Context
import fi.selbenix.common.Optional
import fi.selbenix.common.rx.valueOrNull
import fi.selbenix.editions.Edition
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.ui.LibraryViewController
import fi.selbenix.maggio.library.ui.NavigationCoordinator
import fi.selbenix.maggio.library.ui.editions.EditionOpeningInfo
import fi.selbenix.maggio.library.ui.editions.showEditionOpenErrorAlert
import io.reactivex.Single
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

internal class EditionsInteractiveOpener {

    /**
     * These are getters, not stored values, so each access reads Provider again and a dependency
     * that appears later is picked up on the next call.
     */
    private val editionsStandalone: Single<Optional<EditionsStandalone>> get() = Provider.editionsStandalone.single
    private val navigationCoordinator: Single<NavigationCoordinator> get() = Provider.navigationCoordinator.single
    private val libraryViewController: Single<LibraryViewController> get() = Provider.libraryViewController.single
    private val uiContext: Single<Context> get() = Provider.uiContext.single

    /**
     * Entry point; the checks run in order: component, then edition lookup, then showing.
     */
    suspend fun openEdition(openingInfo: EditionOpeningInfo) {
        val editionsStandalone = this.editionsStandalone.valueOrNull()?.value
        if (editionsStandalone == null) {
            showErrorAlert(openingInfo)
            return
        }

        val edition = getEditionUpdatingFeedIfNeeded(editionsStandalone, openingInfo)
        if (edition != null) {
            openEdition(editionsStandalone, edition, openingInfo)
        } else {
            showErrorAlert(openingInfo)
        }
    }

    private suspend fun openEdition(editionsStandalone: EditionsStandalone, edition: Edition, openingInfo: EditionOpeningInfo) {
        // The tap handler runs only after the library view reported the product as shown, so the
        // edition opens on top of the right product at openingInfo.page.
        if (showEdition(edition)) {
            editionsStandalone.editionTapHandler.handleTap(edition, openingInfo.page)
        } else {
            // Fall back to the issue bookmark when the library view could not show the edition
            val navigationCoordinator = this.navigationCoordinator.valueOrNull() ?: return
            navigationCoordinator.openIssueBookmark(openingInfo)
        }
    }

    private suspend fun showEdition(edition: Edition): Boolean {
        // A missing controller counts as not shown, which sends the caller to the bookmark
        // fallback.
        val libraryViewController = this.libraryViewController.valueOrNull() ?: return false
        // The coroutine stays suspended until showProduct calls its callback, and that boolean
        // becomes the result.
        return suspendCoroutine { continuation ->
            libraryViewController.showProduct(
                edition.productTag,
                edition.id.toString()
            ) { shown -> continuation.resume(shown) }
        }
    }

    private suspend fun showErrorAlert(openingInfo: EditionOpeningInfo) {
        // Without a UI context no alert can be built, so the failure passes without any message.
        val uiContext = this.uiContext.valueOrNull() ?: return
        showEditionOpenErrorAlert(uiContext, openingInfo)
    }
}
