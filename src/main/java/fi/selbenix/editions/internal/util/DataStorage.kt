/*
 * Builds the File locations for the catalog database, the cover cache, issue downloads and the
 * issue list, all placed under one root chosen by StorageOption. Each public function asks
 * storageDir for that root and returns null when it cannot be resolved, so callers must handle a
 * missing location. Only File objects are built here; nothing is created on disk.
 */
package fi.selbenix.editions.internal.util

import android.content.Context
import fi.selbenix.common.StorageOption
import java.io.File

/**
 * Provides commonly used storage paths
 */
internal object DataStorage
{
    @JvmStatic
    fun catalogDatabaseDir(context: Context, storageLocation: StorageOption): File? {
        val dir = storageDir(context, storageLocation) ?: return null
        return File(dir, "CatalogDB")
    }

    @JvmStatic
    fun editionsCoverCacheDir(context: Context, storageOption: StorageOption): File? {
        val dir = storageDir(context, storageOption) ?: return null
        return File(dir, "EditionsCoverCache")
    }

    @JvmStatic
    fun issueDownloadDir(context: Context, storageOption: StorageOption, issueId: String): File? {
        // Nests one level deeper than the others; for example, INTERNAL with issueId "42" gives
        // filesDir/issues/42.
        val dir = issuesCacheDir(context, storageOption) ?: return null
        return File(dir, issueId)
    }

    @JvmStatic
    fun issuesCacheDir(context: Context, storageOption: StorageOption): File? {
        val dir = storageDir(context, storageOption) ?: return null
        return File(dir, "issues")
    }

    @JvmStatic
    fun issuesJsonFile(context: Context, storageLocation: StorageOption): File? {
        val dir = storageDir(context, storageLocation) ?: return null
        return File(dir, "issues.json")
    }

    private fun storageDir(context: Context, storageLocation: StorageOption): File? {
        return when (storageLocation) {
            StorageOption.INTERNAL -> context.filesDir
            // External storage adds a subfolder named after the app package, and a null from
            // sdCardFilesDir carries through as null; any other option also yields null.
            StorageOption.EXTERNAL -> StorageOption.sdCardFilesDir(context)?.let { File(it, context.packageName) }
            else -> null
        }
    }
}
