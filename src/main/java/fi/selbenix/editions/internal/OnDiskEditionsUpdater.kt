package fi.selbenix.editions.internal

import fi.selbenix.common.Log
import fi.selbenix.common.Scopes
import fi.selbenix.editions.internal.io.OnDiskEditionsProvider
import fi.selbenix.editions.internal.provider.EditionsDatabaseListProvider
import java.util.UUID
import kotlinx.coroutines.launch

/**
 * After each catalog update, downloaded editions that left the catalog or got a new package
 * version are closed in the reader and deleted. Editions that are downloading are left alone.
 */
internal class OnDiskEditionsUpdater(
    private val listProvider: EditionsDatabaseListProvider,
    private val onDiskEditionsProvider: OnDiskEditionsProvider,
    private val downloadedEditionsManager: DownloadedEditionsManagerImpl,
    private val editionPresenter: EditionPresenterImpl,
    private val closeReader: (Set<UUID>) -> Unit,
) {
    init {
        Scopes.main.launch {
            listProvider.updateFlow.collect { removeOutdatedEditions() }
        }
    }

    private suspend fun removeOutdatedEditions() {
        val outdated = onDiskEditionsProvider.onDiskEditions.filter { (id, data) ->
            id !in editionPresenter.downloadOperations &&
                listProvider.edition(id).let { it == null || it.packageVersion != data.edition.packageVersion }
        }.keys
        if (outdated.isEmpty()) return
        Log.info { "Removing outdated editions: $outdated" }
        closeReader(outdated)
        outdated.forEach { downloadedEditionsManager.deleteEdition(it) {} }
    }
}
