/*
 * Tracks which editions have issue directories in the on-disk cache and exposes them as a
 * UUID-keyed map snapshot and as a StateFlow list. refreshIssues rebuilds the whole state on the
 * background dispatcher from the cache directory, then swaps the map in on the main dispatcher.
 * updateOnDiskStateForIssue applies single-issue changes in place and must be called on the main
 * thread. Every change ends with publishOnDiskEditions, which pushes the map's current values to
 * the flow.
 */
package fi.selbenix.editions.internal.io

import android.content.Context

import fi.selbenix.common.Assertions
import fi.selbenix.common.Helpers
import fi.selbenix.common.Scopes
import fi.selbenix.common.StorageOption
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.common.coroutines.withOuterScopeContext
import fi.selbenix.editions.Edition
import fi.selbenix.editions.EditionProvider
import fi.selbenix.editions.editionAsync
import fi.selbenix.editions.internal.util.DataStorage

import java.io.File
import java.util.Date
import java.util.UUID
import java.util.concurrent.Executor

import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

internal class OnDiskEditionsProvider(
    private val context: Context,
    mainExecutor: Executor,
    backgroundExecutor: Executor,
    private val storageLocation: StorageOption,
    private val editionProvider: EditionProvider,
) {
    private val backgroundExecutorDispatcher = backgroundExecutor.asCoroutineDispatcher()
    private val mainExecutorDispatcher = mainExecutor.asCoroutineDispatcher()

    /**
     * Holds an empty list until the first refresh or update publishes.
     */
    private val onDiskEditionsMutableStateFlow = MutableStateFlow<List<OnDiskData>>(listOf())
    val onDiskEditionFlow: StateFlow<List<OnDiskData>> =
        onDiskEditionsMutableStateFlow.asStateFlow()

    private var mutableOnDiskEditions = mutableMapOf<UUID, OnDiskData>()
    /**
     * The getter copies the map, but the OnDiskData entries are shared, so their var fields can
     * still change after a caller reads them.
     */
    val onDiskEditions: Map<UUID, OnDiskData>
        get() = mutableOnDiskEditions.toMap()

    internal data class OnDiskData(
        val edition: Edition,
        var isReadyToBePreparedForPresentation: Boolean,
        var downloadDate: Date?,
    )

    suspend fun refresh() {
        withContext(backgroundExecutorDispatcher) {
            refreshIssues()
        }
    }

    /**
     * The completion callback runs only after refreshIssues has returned, inside the coroutine
     * launched on Scopes.main.
     */
    fun refresh(completion: () -> Unit) {
        Scopes.main.launch {
            refreshIssues()
            completion()
        }
    }

    /**
     * A null directory, a missing directory, or a null result from listFiles all yield an empty
     * list; plain files are ignored.
     */
    private fun onDiskIssueGuids(issuesDir: File?): List<String> {
        return issuesDir
            ?.takeIf { it.exists() }
            ?.listFiles()
            ?.filter { it.isDirectory }
            ?.map { it.name }
            ?: emptyList()
    }

    private fun publishOnDiskEditions() {
        onDiskEditionsMutableStateFlow.value = mutableOnDiskEditions.values.toList()
    }

    private fun readyToBePreparedForPresentationGuids(issuesDir: File?): List<String> {
        return issuesDir
            ?.takeIf { it.exists() }
            ?.listFiles()
            ?.filter {
                // A directory counts as ready only if it contains an entry named
                // readyToBePreparedForPresentation.
                it.isDirectory &&
                    File(it, "readyToBePreparedForPresentation").exists()
            }?.map { it.name }
            ?: emptyList()
    }

    private suspend fun refreshIssues() {
        withOuterScopeContext(backgroundExecutorDispatcher) {
            val issuesDir = DataStorage.issuesCacheDir(context, storageLocation)
            // The original directory name is kept beside the parsed UUID, so later File lookups
            // use the exact name on disk. UUID.toString would give lowercase text, which may not
            // match that name.
            val maybeOnDiskGuids = onDiskIssueGuids(issuesDir).mapNotNull { guidText ->
                try {
                    guidText to UUID.fromString(guidText)
                } catch (e: Exception) {
                    // In the rare case the issue guid is badly corrupted, it's removed from the
                    // disk cache
                    Helpers.deleteDirectory(File(issuesDir, guidText))
                    null
                }
            }
            // This scans the directory a second time, after any corrupt entries have been deleted.
            val readyToBePreparedForPresentationIssues = readyToBePreparedForPresentationGuids(issuesDir)
            // GUIDs that the provider cannot resolve are dropped from the state, but their
            // directories stay on disk.
            val maybeIssues = maybeOnDiskGuids.mapNotNull { (guidText, guid) ->
                editionProvider.editionAsync(guid)?.let { edition ->
                    (guidText to guid) to edition
                }
            }
            // If two directory names parse to the same UUID, for example upper-case and lower-case
            // variants, the later one in the list wins. lastModified returns 0 for a missing file,
            // which gives an epoch date.
            val onDiskEditions =
                maybeIssues.associate { (pair, edition) ->
                    val (guidText, guid) = pair
                    guid to
                        OnDiskData(
                            edition = edition,
                            isReadyToBePreparedForPresentation = guidText in readyToBePreparedForPresentationIssues,
                            downloadDate =
                            Date(
                                File(issuesDir, guidText).lastModified(),
                            ),
                        )
                }.toMutableMap()

            // The map is replaced and published on the main dispatcher, which is where
            // updateOnDiskStateForIssue mutates it.
            withOuterScopeContext(mainExecutorDispatcher) {
                mutableOnDiskEditions = onDiskEditions
                publishOnDiskEditions()
            }
        }
    }

    /**
     * When isOnDisk is false, the entry is removed and completion is called synchronously. When it
     * is true, the update may suspend while the edition is looked up.
     */
    fun updateOnDiskStateForIssue(
        issueId: UUID,
        isOnDisk: Boolean,
        isReadyToBePreparedForPresentation: Boolean,
        downloadDate: Date?,
        completion: () -> Unit,
    ) {
        Assertions.assertMainThread()
        if (isOnDisk) {
            Scopes.main.launchWithOuterScope {
                // This is the live map instance at launch; a new entry is written to the current
                // mutableOnDiskEditions, since a refresh may replace the map during the lookup.
                val editions = mutableOnDiskEditions
                var issueOnDiskData = editions[issueId]
                if (issueOnDiskData == null) {
                    val issue = editionProvider.editionAsync(issueId)
                    // For an unknown issue, completion is still invoked, but nothing is published.
                    if (issue == null) {
                        // the issue can't be added since we don't know its details
                        completion()
                        return@launchWithOuterScope
                    }

                    issueOnDiskData =
                        OnDiskData(
                            edition = issue,
                            downloadDate = downloadDate,
                            isReadyToBePreparedForPresentation = isReadyToBePreparedForPresentation,
                        )
                    mutableOnDiskEditions[issueId] = issueOnDiskData
                }
                // only set the first download date, or clear it when none is given
                if ((issueOnDiskData.downloadDate == null && downloadDate != null) || (downloadDate == null)) {
                    issueOnDiskData.downloadDate = downloadDate
                }
                // always set the latest isReadyToBePreparedForPresentation value
                issueOnDiskData.isReadyToBePreparedForPresentation = isReadyToBePreparedForPresentation
                publishOnDiskEditions()
                completion()
            }
        } else {
            // Removing an id that is not present still republishes the current list and calls
            // completion.
            mutableOnDiskEditions.remove(issueId)
            publishOnDiskEditions()
            completion()
        }
    }
}
