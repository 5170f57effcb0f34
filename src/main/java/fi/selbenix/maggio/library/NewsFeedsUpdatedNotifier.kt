/*
 * Broadcasts a signal that news feeds changed: feedsUpdated emits into a shared flow that
 * collectors observe through newsFeedsUpdated.
 */
package fi.selbenix.maggio.library

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow

class NewsFeedsUpdatedNotifier {

    /**
     * With no replay and one buffer slot that drops the oldest, tryEmit always succeeds without
     * suspending, and new collectors miss earlier signals.
     */
    private val updateFlow = MutableSharedFlow<Unit>(
        replay = 0,
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )

    val newsFeedsUpdated = updateFlow.asSharedFlow()

    fun feedsUpdated() {
        updateFlow.tryEmit(Unit)
    }
}
