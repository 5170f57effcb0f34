package fi.selbenix.maggio.library.assetpacks

import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import java.io.File
import java.util.concurrent.Executor

/**
 * After an asset pack download has been finished, old ones become irrelevant.
 * This class removes them in the background.
 */
internal class OldAssetPackCleaner {
    /** Asset pack related tasks are done on this. */
    private val fsExecutor: Executor = ExecutorPool.fsExecutor

    /**
     * Deletes all but the provided asset pack, plus does some basic other cleaning.
     *
     * @param assetPack The asset pack to keep.
     */
    fun cleanOtherAssetPacks(assetPack: AssetPack?) {
        // A pack without an assets dir gives nothing to keep, so nothing is deleted.
        val assetsDir = assetPack?.assetsDir
        if (assetsDir == null) {
            // Nothing to preserve, return.
            return
        }

        fsExecutor.execute {
            try {
                val currentAssetsDirFile = File(assetsDir)
                val currentAssetsDirName = currentAssetsDirFile.name
                // The root is the parent of the kept directory, which is the baseDir the request
                // wrote into.
                val rootDir = currentAssetsDirFile.parentFile ?: return@execute

                val content = rootDir.listFiles() ?: return@execute
                for (file in content) {
                    val name = file.name

                    // Every other directory under the root is deleted, whatever created it.
                    if (file.isDirectory) {
                        // Assets dir
                        if (name != currentAssetsDirName) {
                            Helpers.deleteDirectory(file)
                        }
                    } else {
                        // Manifest file (no extension)
                        if (name + "-assets" != currentAssetsDirName) {
                            file.delete()
                        }
                    }
                }
            } catch (e: Exception) {
                Log.error("Unable to clean old asset packs: $e")
            }
        }
    }
}
