/*
 * Deletes an edition through the manager and, once the manager's callback fires, emits that
 * edition on a shared flow from the main scope.
 */
package fi.selbenix.maggio.library.editions

import fi.selbenix.common.Scopes
import fi.selbenix.editions.DownloadedEditionsManager
import fi.selbenix.editions.Edition
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

/** Deletes downloaded editions and tells the screens which one went. */
class EditionsDeleter(private val manager: DownloadedEditionsManager) {
    /**
     * With no replay and no buffer, an edition deleted while nothing collects is dropped and never
     * delivered later.
     */
    private val mutableDeletedEditionFlow = MutableSharedFlow<Edition>()
    val deletedEditionFlow: SharedFlow<Edition> = mutableDeletedEditionFlow.asSharedFlow()

    fun deleteEdition(edition: Edition) {
        manager.deleteEdition(edition.id) {
            // The emission is launched as a coroutine because emit suspends and the callback is
            // not a coroutine.
            Scopes.main.launch { mutableDeletedEditionFlow.emit(edition) }
        }
    }
}
