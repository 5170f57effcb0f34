/*
 * Turns overlapping start and finish calls into one on/off state: listeners hear only when the
 * count of running updates goes from zero to one or back to zero, and a new listener is told the
 * current state as soon as it is added.
 */
package fi.selbenix.maggio.library.ui

/**
 * Counts the remote updates (feeds, editions) running now, so the UI can show that data is being
 * updated.
 */
class RemoteDataUpdateCoordinator {
    interface Listener {
        fun onRemoteDataUpdateStateChanged(isUpdating: Boolean)
    }

    private val listeners = mutableListOf<Listener>()
    private var runningUpdates = 0

    val isUpdating: Boolean
        get() = runningUpdates > 0

    fun addListener(listener: Listener) {
        listeners += listener
        listener.onRemoteDataUpdateStateChanged(isUpdating)
    }

    fun removeListener(listener: Listener) {
        listeners -= listener
    }

    fun onStartedUpdatingData() {
        runningUpdates++
        if (runningUpdates == 1) notifyListeners()
    }

    fun onFinishedUpdatingData() {
        // A finish with no matching start is ignored, so the count never goes below zero.
        if (runningUpdates == 0) return
        runningUpdates--
        if (runningUpdates == 0) notifyListeners()
    }

    private fun notifyListeners() {
        listeners.toList().forEach { it.onRemoteDataUpdateStateChanged(isUpdating) }
    }
}
