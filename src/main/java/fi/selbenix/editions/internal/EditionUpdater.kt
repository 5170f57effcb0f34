/*
 * Refreshes the on-disk editions and then updates the edition database, both inside a single
 * coroutine on the main scope, and reports the outcome through a boolean callback.
 */
package fi.selbenix.editions.internal

import fi.selbenix.common.Log
import fi.selbenix.common.Scopes
import fi.selbenix.editions.internal.io.OnDiskEditionsProvider
import fi.selbenix.editions.internal.provider.EditionsDatabaseListProvider
import kotlinx.coroutines.launch

internal class EditionUpdater(
    private val editionsDatabaseListProvider: EditionsDatabaseListProvider,
    private val onDiskEditionsProvider: OnDiskEditionsProvider,
) {

    /**
     * Schedule an update.
     */
    fun updateEditions(callback: ((success: Boolean) -> Unit)) {
        Scopes.main.launch {
            try {
                onDiskEditionsProvider.refresh()
                val updateJob = editionsDatabaseListProvider.update()
                // wait for update to complete
                updateJob?.join()
                // Reached only after join returns, so success means the database update has
                // finished; a null job skips the wait.
                callback(true)
            } catch (e: Exception) {
                Log.error(e)
                callback(false)
            }
        }
    }
}
