/*
 * Reports free, total and used storage in whole megabytes, for either the external storage
 * directory or the system root directory. Each call reads a fresh StatFs snapshot, so three
 * separate calls may each see a different disk state.
 */
package fi.selbenix.maggio.library.util

import android.os.Environment
import android.os.StatFs

object DiskUtils {
    private const val MEGABYTE: Long = 1024 * 1024

    private fun getStats(external: Boolean): StatFs {
        val path = if (external) Environment.getExternalStorageDirectory() else Environment.getRootDirectory()
        return StatFs(path.absolutePath)
    }

    fun freeSpace(external: Boolean = false): Int {
        val stats = getStats(external)
        // Block count and block size are widened to Long before multiplying, so large disks don't
        // overflow Int. Integer division truncates, so 1.5 MiB free reports as 1.
        val available = stats.availableBlocks.toLong() * stats.blockSize.toLong() / MEGABYTE
        return available.toInt()
    }

    fun totalSpace(external: Boolean = false): Int {
        val stats = getStats(external)
        val total = stats.blockCount.toLong() * stats.blockSize.toLong() / MEGABYTE
        return total.toInt()
    }

    fun usedSpace(external: Boolean = false): Int {
        val stats = getStats(external)
        // Used space is total bytes minus available bytes.
        val used = (stats.blockCount.toLong() * stats.blockSize.toLong() - stats.availableBlocks.toLong() * stats.blockSize.toLong()) / MEGABYTE
        return used.toInt()
    }
}
