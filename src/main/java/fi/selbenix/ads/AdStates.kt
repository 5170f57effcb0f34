package fi.selbenix.ads

import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import java.io.File
import java.util.concurrent.ConcurrentHashMap

/**
 * Knows the state of every ad package: EXISTS when its local index is on disk, LOADING or FAILED
 * while AdOperations works on it. Packages left half loaded by an earlier run (their temporary
 * folders) are removed when the manager starts.
 */
class AdStates {
    private val states = ConcurrentHashMap<String, Ad.State>()

    /**
     * Cleans up under [baseDir] on a thread of its own and then calls [onLoaded] on that thread,
     * never on the main thread: callers on the main thread may be waiting for it.
     */
    fun startManager(baseDir: File, onLoaded: Runnable) {
        Thread({
            try {
                removeTemporaryFolders(baseDir)
            } catch (e: Exception) {
                Log.warn(e)
            }
            onLoaded.run()
        }, "RichieAdStates").start()
    }

    private fun removeTemporaryFolders(dir: File) {
        dir.listFiles()?.filter { it.isDirectory }?.forEach { child ->
            if (child.name.endsWith(TEMPORARY_SUFFIX)) {
                Log.debug("Removing unfinished ad package ${child.path}")
                Helpers.deleteDirectory(child)
            } else {
                removeTemporaryFolders(child)
            }
        }
    }

    fun getAdIdentifiers(outDir: File): List<String> =
        outDir.listFiles()
            ?.filter { it.isDirectory && File(it, Ad.INDEX_FILE_NAME).exists() }
            ?.map { it.name }
            ?.sorted()
            ?: emptyList()

    /** The ad when its package is on disk or being loaded, otherwise null. */
    fun getAd(serverCode: String, outDir: File): Ad? {
        val ad = Ad(serverCode, outDir)
        return ad.takeIf { it.localIndex.exists() || states[key(serverCode, outDir)] == Ad.State.LOADING }
    }

    fun getState(serverCode: String, outDir: File): Ad.State {
        states[key(serverCode, outDir)]?.let { if (it != Ad.State.EXISTS) return it }
        return if (File(File(outDir, serverCode), Ad.INDEX_FILE_NAME).exists()) Ad.State.EXISTS else Ad.State.NONE
    }

    fun setState(serverCode: String, outDir: File, state: Ad.State) {
        states[key(serverCode, outDir)] = state
    }

    /** Marks every known ad under [outDir] as gone. */
    fun clearContainer(outDir: File) {
        val prefix = outDir.absolutePath + File.separator
        states.keys.filter { it.startsWith(prefix) }.forEach { states.remove(it) }
    }

    private fun key(serverCode: String, outDir: File) = File(outDir, serverCode).absolutePath

    companion object {
        const val TEMPORARY_SUFFIX = ".loading"
    }
}
