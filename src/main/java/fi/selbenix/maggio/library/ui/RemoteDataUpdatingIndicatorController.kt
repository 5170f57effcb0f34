package fi.selbenix.maggio.library.ui

import android.app.Activity
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

/**
 * Spins the library's refresh indicator while remote data is updated; the user can't pull it.
 */
class RemoteDataUpdatingIndicatorController(
    private val swipeRefreshLayout: SwipeRefreshLayout,
    private val activity: Activity,
    coordinator: RemoteDataUpdateCoordinator,
) : RemoteDataUpdateCoordinator.Listener {
    init {
        swipeRefreshLayout.isEnabled = false
        swipeRefreshLayout.isRefreshing = coordinator.isUpdating
    }

    override fun onRemoteDataUpdateStateChanged(isUpdating: Boolean) {
        activity.runOnUiThread { swipeRefreshLayout.isRefreshing = isUpdating }
    }
}
