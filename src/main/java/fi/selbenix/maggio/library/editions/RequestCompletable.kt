/*
 * Signals completion of a request tied to an optional edition. Each complete() launches an emit to
 * completedFlow in the given scope.
 */
package fi.selbenix.maggio.library.editions

import fi.selbenix.editions.Edition
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

class RequestCompletable(val edition: Edition?, private val scope: CoroutineScope) {
    /**
     * Seven extra slots buffer completions for slow collectors. With no collector, a signal is
     * lost.
     */
    private val mutableCompletedFlow = MutableSharedFlow<Unit>(extraBufferCapacity = 7)
    val completedFlow: SharedFlow<Unit> = mutableCompletedFlow.asSharedFlow()

    fun complete() {
        scope.launch {
            mutableCompletedFlow.emit(Unit)
        }
    }
}
