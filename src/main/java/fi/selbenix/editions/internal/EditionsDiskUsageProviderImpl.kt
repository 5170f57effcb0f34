/*
 * Measures the disk space used by downloaded editions. Each query walks directories on
 * backgroundExecutor and then posts the result to mainThreadExecutor, so callbacks never run on
 * the background thread. When the issues cache directory cannot be resolved, the callback receives
 * 0.
 */
package fi.selbenix.editions.internal

import android.content.Context
import fi.selbenix.common.Helpers
import fi.selbenix.common.StorageOption
import fi.selbenix.editions.EditionsDiskUsageProvider
import fi.selbenix.editions.internal.util.DataStorage
import java.io.File
import java.util.UUID
import java.util.concurrent.Executor

internal class EditionsDiskUsageProviderImpl(
    private val context: Context,
    private val storageLocation: StorageOption,
    private val mainThreadExecutor: Executor,
    private val backgroundExecutor: Executor,
) : EditionsDiskUsageProvider {
    /**
     * Returns the absolute paths of immediate subdirectories only; a null or missing directory, or
     * a failed listing, yields an empty list.
     */
    private fun onDiskEditionPaths(issuesDir: File?): List<String> {
        if (issuesDir?.exists() != true) {
            return emptyList()
        }

        return issuesDir.listFiles()
            ?.filter { it.isDirectory }
            ?.map { it.absolutePath }
            ?: emptyList()
    }

    override fun diskUsageByDownloadedEdition(editionId: UUID, callback: (Long) -> Unit) {
        backgroundExecutor.execute {
            val issuesDir = DataStorage.issuesCacheDir(context, storageLocation)

            if (issuesDir != null) {
                // The edition folder is the first path, in listing order, that contains the id's
                // string form anywhere in it.
                val path = onDiskEditionPaths(issuesDir).firstOrNull {
                    it.contains("$editionId")
                }

                if (path != null) {
                    val size = Helpers.getFolderSize(File(path))
                    mainThreadExecutor.execute {
                        callback(size)
                    }
                    // Returning here keeps execution from falling through to the zero callback
                    // below.
                    return@execute
                }
                mainThreadExecutor.execute {
                    callback(0)
                }
                return@execute
            }

            mainThreadExecutor.execute {
                callback(0)
            }
        }
    }

    override fun totalDiskUsageByDownloadedEditionsInBytes(
        callback: (Long) -> Unit
    ) {
        backgroundExecutor.execute {
            val issuesDir = DataStorage.issuesCacheDir(context, storageLocation)

            if (issuesDir != null) {
                // This measures the whole issues directory, including any loose files, rather than
                // summing the paths from onDiskEditionPaths.
                val size = Helpers.getFolderSize(issuesDir)
                mainThreadExecutor.execute {
                    callback(size)
                }
            } else {
                mainThreadExecutor.execute {
                    callback(0)
                }
            }
        }
    }
}
