package fi.selbenix.editions.internal

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import fi.selbenix.common.Helpers
import fi.selbenix.common.IntSize
import fi.selbenix.common.Log
import fi.selbenix.editions.Edition
import java.io.File
import java.util.UUID
import java.util.concurrent.Executor

/**
 * Disk cache for edition covers.
 *
 * When the total size of the cached files exceeds [maxSize], [purge] deletes
 * the oldest files that [keepInCachePolicy] does not require to be kept.
 */
internal class EditionsCoverCache(
    private val cacheFolder: File?,
    private val fsExecutor: Executor,
    private val keepInCachePolicy: KeepInCachePolicy,
) {

    /**
     * 100 * 1024 * 1024 = 104,857,600 bytes. purge() deletes nothing while the total stays at or
     * below this.
     */
    private val maxSize: Int = 100 * 1024 * 1024 // 100 MB

    fun coverBytesForEdition(edition: Edition): ByteArray? {
        val folder = cacheFolder ?: return null
        val cacheFile = File(folder, cacheKeyForEdition(edition))
        // Like the readers below, a missing file returns null instead of being read.
        if (!cacheFile.exists()) return null
        return cacheFile.readBytes()
    }

    /**
     * Loads the cover from the disk cache, or returns null if it is not cached.
     */
    fun coverForEdition(edition: Edition): Bitmap? {
        val folder = cacheFolder ?: return null
        val cacheFile = File(folder, cacheKeyForEdition(edition))
        if (!cacheFile.exists()) return null

        val options = BitmapFactory.Options()
        // RGB_565 stores 2 bytes per pixel and has no alpha, half the memory of ARGB_8888.
        options.inPreferredConfig = Bitmap.Config.RGB_565

        return BitmapFactory.decodeFile(cacheFile.absolutePath, options)
    }

    /**
     * Get the size of the cover for the given [Edition].
     */
    fun coverSizeForEdition(edition: Edition): IntSize? {
        val folder = cacheFolder ?: return null
        val cacheFile = File(folder, cacheKeyForEdition(edition))
        if (!cacheFile.exists()) return null

        val options = BitmapFactory.Options()
        // Only the header is read and no bitmap is returned. outWidth and outHeight stay below 1
        // when decoding fails, hence the check.
        options.inJustDecodeBounds = true
        BitmapFactory.decodeFile(cacheFile.absolutePath, options)
        return if (options.outWidth >= 1 && options.outHeight >= 1) {
            IntSize(options.outWidth, options.outHeight)
        } else {
            null
        }
    }

    /**
     * Deletes the oldest cached covers on [fsExecutor] until the cache fits
     * in [maxSize]. Files with invalid names are always deleted.
     */
    fun purge() {
        val folder = cacheFolder ?: return

        // Runs on the caller's thread, before the purge task is queued.
        keepInCachePolicy.prepare()

        fsExecutor.execute syncExec@{
            try {
                val files = folder.listFiles() ?: return@syncExec
                if (files.size > 1) {
                    // Oldest first, so the least recently written covers go first.
                    files.sortBy { it.lastModified() }
                }
                // Example: 120 MB cached gives outdated = 20 MB, so files are removed until at
                // least 20 MB have been freed.
                var outdated = files.sumOf { it.length() } - maxSize
                if (outdated <= 0L) return@syncExec
                for (file in files) {
                    if (outdated <= 0) break

                    val name = file.name
                    val parts = name.split("@")
                    // Valid names are "<uuid>@<something>". Files deleted here, and for an
                    // unparsable UUID, do not reduce outdated.
                    if (parts.size != 2) {
                        Log.error("invalid cache file name: ${file.name}")
                        file.delete()
                        continue
                    }

                    val id = parts.firstOrNull() ?: continue
                    try {
                        val uuid = UUID.fromString(id)
                        // Kept files are skipped but still count toward the size.
                        if (keepInCachePolicy.keepInCache(uuid)) continue
                    } catch (e: Exception) {
                        file.delete()
                        continue
                    }

                    // Length is read before delete(), because a deleted file reports 0.
                    outdated -= file.length()
                    file.delete()
                }
            } catch (e: Exception) {
                Log.error(e.localizedMessage)
            }
        }
    }

    fun saveCoverForEdition(edition: Edition, imageBytes: ByteArray) {
        val folder = cacheFolder ?: return
        val cacheFile = File(folder, cacheKeyForEdition(edition))
        Helpers.saveBytesToDisk(cacheFile, imageBytes)
    }
}
