/*
 * Resolves app data paths under one storage root chosen by StorageOption, and creates that root
 * directory again on each lookup.
 */
package fi.selbenix.maggio.library

import android.content.Context
import fi.selbenix.common.StorageOption
import java.io.File

/**
 * Storage paths of the app's own data (news), on internal storage or the SD card.
 */
object DataStorage {
    fun maggioNewsDir(context: Context, storageOption: StorageOption): File? =
        storageDir(context, storageOption)?.let { File(it, "MaggioNews") }

    fun newsCacheFile(context: Context, storageOption: StorageOption): File? =
        storageDir(context, storageOption)?.let { File(it, "news-cache.sqlite") }

    /**
     * True only for EXTERNAL when there is no SD card files dir; INTERNAL is never reported as
     * missing.
     */
    fun isUsingSdCardStorageButIsNotAvailable(storageOption: StorageOption, context: Context): Boolean =
        storageOption == StorageOption.EXTERNAL && StorageOption.sdCardFilesDir(context) == null

    /**
     * INTERNAL uses filesDir, and EXTERNAL uses a folder named after the package inside the SD
     * card's files dir. Any other option, or a missing SD card, gives null, and then every path
     * built from it is null too.
     */
    private fun storageDir(context: Context, storageOption: StorageOption): File? = when (storageOption) {
        StorageOption.INTERNAL -> context.filesDir
        StorageOption.EXTERNAL -> StorageOption.sdCardFilesDir(context)?.let { File(it, context.packageName) }
        else -> null
    }?.also { it.mkdirs() }
}
