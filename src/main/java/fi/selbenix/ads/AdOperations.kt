/*
 * Moves each ad package through its load. loadAd checks AdStates and the stored release id, then
 * fetches the index into memory. downloadFiles fetches the listed files one at a time, with each
 * completion starting the next, and finish moves the temporary folder into place. AdStates holds
 * LOADING while this runs and EXISTS or FAILED afterwards, and AdManager hears each stage through
 * its post methods. Every error path ends in failed, which removes the temporary folder.
 */
package fi.selbenix.ads

import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.urldownload.URLDownload
import java.io.File
import java.net.URL
import org.json.JSONObject

/**
 * Loads ad packages. The package index at the index URL is JSON with `files`, paths relative to
 * the index URL (`{"type": "native", "files": ["page1.jpg"], "config": {...}}`). The files are
 * downloaded into `<outDir>/<serverCode>.loading/`, which then replaces `<outDir>/<serverCode>/`,
 * with the index saved last as `index.json`. Progress goes to the manager's persistent listeners.
 */
class AdOperations(
    private val manager: AdManager,
    private val states: AdStates,
    private val queue: IUrlDownloadQueue,
) {
    fun loadAd(serverCode: String, indexUrl: URL, releaseId: Long, outDir: File) {
        // A second call during a load posts nothing; the persistent listeners hear the running
        // load's outcome instead.
        if (states.getState(serverCode, outDir) == Ad.State.LOADING) {
            Log.debug("Ad $serverCode is already loading")
            return
        }
        val existing = Ad(serverCode, outDir).index()
        // The saved index holds the release id stamped below. A matching id means this release is
        // already on disk, so only onLoaded is posted. Any other id, or no index, reloads the
        // package.
        if (existing != null && existing.optLong(RELEASE_ID, -1) == releaseId) {
            manager.postOnLoaded(serverCode, outDir)
            return
        }
        states.setState(serverCode, outDir, Ad.State.LOADING)
        manager.postOnLoadStarted(serverCode, outDir)
        // A non-2xx status, an empty body or JSON that does not parse all end in failed.
        queue.fetch(queue.urlDownloadFactory.downloadToMemory(indexUrl)) { download ->
            val index = try {
                download?.downloadedBytes?.let { JSONObject(String(it, Charsets.UTF_8)) }
            } catch (e: Exception) {
                Log.warn(e)
                null
            }
            if (index == null) {
                failed(serverCode, outDir)
            } else {
                index.put(RELEASE_ID, releaseId)
                downloadFiles(serverCode, indexUrl, index, outDir)
            }
        }
    }

    private fun downloadFiles(serverCode: String, indexUrl: URL, index: JSONObject, outDir: File) {
        // Leftovers from an earlier attempt are removed first so they never mix into this package.
        val tempDir = File(outDir, serverCode + AdStates.TEMPORARY_SUFFIX)
        Helpers.deleteDirectory(tempDir)
        tempDir.mkdirs()
        val files = index.optJSONArray("files")
        // A missing files array gives an empty list, and then finish runs at once with only the
        // index.
        val paths = (0 until (files?.length() ?: 0)).map { files!!.getString(it) }
        val totalBytes = index.optLong("byte_size", 0)
        var bytesDownloaded = 0L
        manager.postOnDownloadStarted(serverCode, outDir)

        // Each completion calls next with the following position, and reaching paths.size hands
        // over to finish.
        fun next(position: Int) {
            if (position == paths.size) {
                finish(serverCode, index, tempDir, outDir)
                return
            }
            val path = paths[position]
            val target = File(tempDir, path)
            // Each path must stay inside the temporary folder after canonicalisation. For example,
            // ../x resolves beside the folder and fails the whole load.
            if (!target.canonicalPath.startsWith(tempDir.canonicalPath + File.separator)) {
                Log.warn("Ad $serverCode: invalid path $path")
                failed(serverCode, outDir)
                return
            }
            target.parentFile?.mkdirs()
            // When downloadToFile gives null, the file comes into memory and is written below. The
            // exists check tells the two cases apart.
            val download = queue.urlDownloadFactory.downloadToFile(URL(indexUrl, path), target)
                ?: queue.urlDownloadFactory.downloadToMemory(URL(indexUrl, path))
            queue.fetch(download) { done ->
                if (done == null) {
                    failed(serverCode, outDir)
                    return@fetch
                }
                if (!target.exists()) {
                    val bytes = done.downloadedBytes
                    if (bytes == null || !Helpers.saveBytesToDisk(target, bytes)) {
                        failed(serverCode, outDir)
                        return@fetch
                    }
                }
                bytesDownloaded += target.length()
                // The total reported is never below what has arrived. With byte_size absent (0), a
                // 500-byte first file reports 500 of 500.
                manager.postOnDownloadProgress(serverCode, outDir, bytesDownloaded, maxOf(totalBytes, bytesDownloaded))
                next(position + 1)
            }
        }
        next(0)
    }

    private fun finish(serverCode: String, index: JSONObject, tempDir: File, outDir: File) {
        manager.postOnLocalCopyStarted(serverCode, outDir)
        val adDir = File(outDir, serverCode)
        // The old copy goes before the rename, and index.json is written after it, so an index
        // only appears in a finished folder.
        Helpers.deleteDirectory(adDir)
        val saved = tempDir.renameTo(adDir) &&
            Helpers.saveBytesToDisk(File(adDir, Ad.INDEX_FILE_NAME), index.toString().toByteArray())
        if (!saved) {
            failed(serverCode, outDir)
            return
        }
        // MRAID ads read mraid.js from their own folder.
        if (index.optString("type") == "mraid") {
            manager.copyMraid(serverCode, outDir)
        }
        states.setState(serverCode, outDir, Ad.State.EXISTS)
        manager.postOnLoaded(serverCode, outDir)
    }

    private fun failed(serverCode: String, outDir: File) {
        // If the failure came after finish deleted the old folder, no index remains and the state
        // becomes FAILED.
        Helpers.deleteDirectory(File(outDir, serverCode + AdStates.TEMPORARY_SUFFIX))
        // A failed update leaves the loaded copy in place, and it stays usable.
        states.setState(serverCode, outDir, if (Ad(serverCode, outDir).localIndex.exists()) Ad.State.EXISTS else Ad.State.FAILED)
        manager.postOnLoadFailed(serverCode, outDir)
    }

    fun getAd(serverCode: String, outDir: File): Ad? = states.getAd(serverCode, outDir)

    fun isLoadingAd(serverCode: String, outDir: File): Boolean =
        states.getState(serverCode, outDir) == Ad.State.LOADING

    fun deleteAd(serverCode: String, outDir: File) {
        Helpers.deleteDirectory(File(outDir, serverCode))
        // Setting NONE also lifts the LOADING guard in loadAd for this code.
        states.setState(serverCode, outDir, Ad.State.NONE)
    }

    fun deleteContainer(outDir: File) {
        Helpers.deleteDirectory(outDir)
        states.clearContainer(outDir)
    }

    companion object {
        private const val RELEASE_ID = "release_id"

        /**
         * Queues [download] on [queue]; [completion] gets the finished download when it succeeded
         * with a 2xx status, otherwise null.
         */
        internal fun IUrlDownloadQueue.fetch(download: URLDownload, completion: (URLDownload?) -> Unit) {
            download.listener = object : URLDownload.Listener() {
                override fun onCompletion(download: URLDownload, success: Boolean, exception: Exception?) {
                    // A completed request with a 304 or 404 status still gives null.
                    val ok = success && download.httpStatusCode in 200..299
                    if (!ok) Log.warn("Download of ${download.getURL()} failed: ${download.httpStatusCode} $exception")
                    completion(if (ok) download else null)
                }
            }
            queueDownload(download)
        }
    }
}
