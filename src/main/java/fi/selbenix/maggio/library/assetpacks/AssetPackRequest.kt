package fi.selbenix.maggio.library.assetpacks

import android.util.DisplayMetrics
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.async.RunnableHandlerQueue
import fi.selbenix.common.files.SafeFileNamer
import fi.selbenix.common.interfaces.RunnableQueue
import fi.selbenix.common.richiefetch.Fetch
import fi.selbenix.common.richiefetch.download.Download
import fi.selbenix.common.utils.RichieErrorReporting
import java.io.File
import java.util.concurrent.Executor

/**
 * API to ask for an asset pack in an async way.
 */
class AssetPackRequest(
    // Mandatory.
    private val manifestUrl: String,
    private val baseDir: String,
    private val fetch: Fetch,
    private val displayDpiScale: Float,
    private val drawableTargetDensity: DisplayMetrics
) : Download.DownloadDelegate {
    /** Static info. */
    companion object {
        /** Name of the directory holding the asset packs. */
        const val MAGGIO_ASSETS_DIR = "MaggioAssets"
    }

    /** Used to call back to the original caller. */
    private var completion: ((AssetPack?, Boolean) -> Unit)? = null

    /** The download in progress, if any. */
    private var download: Download? = null

    /** Used to call back in a controlled manner. */
    private val callbackQueue: RunnableQueue = RunnableHandlerQueue().newQueue()

    /** Used for local filesystem work. */
    private val backgroundExecutor: Executor = ExecutorPool.fsExecutor

    /**
     * Constructs the local path of the asset pack's assets directory.
     */
    private fun assetsDirPath(): String {
        // Uses the same path component as manifestFilePath, so manifest "x" pairs with directory
        // "x-assets". OldAssetPackCleaner keeps the manifest file by this naming rule.
        val dirName = SafeFileNamer.uniqueFileSystemSafePathComponentFromUrl(manifestUrl)
        val assetsDir = "$dirName-assets"
        return File(baseDir, assetsDir).absolutePath
    }

    /**
     * Constructs the local path where to store the downloaded manifest.
     */
    private fun manifestFilePath(): String {
        val fileName = SafeFileNamer.uniqueFileSystemSafePathComponentFromUrl(manifestUrl)
        if (fileName == null) {
            RichieErrorReporting.sendErrorReport(
                "Could not generate manifest filename",
                "Context",
                mapOf("URL" to manifestUrl)
            )
            return ""
        }
        return File(baseDir, fileName).absolutePath
    }

    /**
     * Fetch callback that the download has failed.
     */
    override fun onDownloadFail(download: Download, exception: Exception?) {
        // Completion runs on callbackQueue and is cleared afterwards, so it fires at most once per
        // request.
        this.download = null
        callbackQueue.post {
            completion?.invoke(null, false)
            completion = null
        }
    }

    /**
     * Fetch callback that the download progressed.
     */
    override fun onDownloadProgress(download: Download, bytesReceived: Long, totalBytes: Long) {

    }

    /**
     * Fetch callback that the download completed.
     */
    override fun onDownloadSuccess(download: Download) {
        this.download = null

        // The pack points at the assets directory that was passed to the download as its target.
        val assetPack =
            AssetPack(assetsDirPath(), drawableTargetDensity, displayDpiScale = displayDpiScale)

        callbackQueue.post {
            completion?.invoke(assetPack, true)
            completion = null
        }
    }

    override fun onFileDownloadedToRelativePath(download: Download, fileRelativePath: String) {

    }

    /**
     * Starts downloading the asset pack.
     */
    fun requestAssetPack(completion: (AssetPack?, Boolean) -> Unit) {
        // Calling this again replaces any completion that has not fired yet.
        this.completion = completion

        // Network aside, prepare.
        backgroundExecutor.execute {
            // Path building and directory creation run on the filesystem executor, off the
            // caller's thread.
            val manifestPath = manifestFilePath()
            val assetsPath = assetsDirPath()
            val assetsDirFile = File(assetsPath)

            // Note that if assets dir already exists, we could skip the network request, but let's
            // not for now.

            if (!assetsDirFile.exists()) {
                // If mkdirs fails, no download is started. The failure goes through callbackQueue
                // like the other outcomes.
                val dirCreated = assetsDirFile.mkdirs()
                if (!dirCreated) {
                    RichieErrorReporting.sendErrorReport(
                        "Could not create asset pack dir",
                        "Extra info",
                        mapOf("Asset dir" to assetsDirFile)
                    )
                    callbackQueue.post {
                        this.completion?.invoke(null, false)
                        this.completion = null
                    }
                    return@execute
                }
            }

            // The delegate callbacks set this back to null when the download finishes or fails.
            download =
                fetch.startDownloadingManifest(manifestUrl, manifestPath, assetsPath, delegate = this)
        }
    }
}
