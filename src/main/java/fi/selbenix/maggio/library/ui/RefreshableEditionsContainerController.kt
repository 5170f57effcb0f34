/*
 * Hooks a swipe-to-refresh layout to the editions standalone once it is provided. Pulling down
 * starts a refresh, and the update-cycle flow turns the spinner on and off. Both run in the given
 * coroutine scope.
 */
package fi.selbenix.maggio.library.ui

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.editions.EditionsStandalone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

class RefreshableEditionsContainerController(
    private val swipeRefreshLayout: SwipeRefreshLayout,
    private val coroutineScope: CoroutineScope,
) {
    init {
        // If the provider yields null, neither the listener nor the flow collection is installed,
        // so swiping has no effect.
        Provider.editionsStandalone.get { standalone ->
            standalone?.let {

                swipeRefreshLayout.setOnRefreshListener {
                    coroutineScope.launch {
                        standalone.refreshEditions()
                    }
                }

                // Mirror the editions update cycle in the refresh indicator
                standalone.updateCycleFlow.onEach {
                    // The refresh listener never touches the spinner; only these flow states set
                    // or clear it.
                    when (it) {
                        EditionsStandalone.UpdateCycleState.UPDATING -> swipeRefreshLayout.isRefreshing = true
                        EditionsStandalone.UpdateCycleState.FINISHED -> swipeRefreshLayout.isRefreshing = false
                    }
                }.launchIn(coroutineScope)
            }
        }
    }
}
