/*
 * Keeps this version's mraid.js on disk. refresh deletes files of other versions, then downloads
 * this version's file unless it exists or a download is running. The result is saved on the
 * executor. isDownloading clears after either outcome, so after a failure a later refresh tries
 * again.
 */
package fi.selbenix.ads

import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.common.interfaces.AppdataNetworking
import fi.selbenix.common.urldownload.URLDownload
import java.io.File
import java.net.URL
import java.util.concurrent.Executor

/**
 * Keeps the mraid.js of this SDK version on disk, downloaded from `<baseUrl>mraid/<version>/mraid.js`
 * when missing. Files of other versions are removed.
 */
class MraidManager(
    private val baseUrl: String,
    private val version: String,
    private val baseDir: File,
    private val executor: Executor,
    private val appdataNetworking: AppdataNetworking,
    private val mraidFiles: MraidFiles,
) {
    /**
     * Set before queueing, so a refresh called before the completion arrives does not start a
     * second download.
     */
    @Volatile
    private var isDownloading = false

    fun refresh() {
        executor.execute {
            mraidFiles.oldMraidFiles().forEach { it.delete() }
            if (mraidFiles.mraidFile.exists() || isDownloading) return@execute
            isDownloading = true
            baseDir.mkdirs()
            val download = appdataNetworking.downloadToMemory(URL("${baseUrl}mraid/$version/mraid.js"))
            download.listener = object : URLDownload.Listener() {
                override fun onCompletion(download: URLDownload, success: Boolean, exception: Exception?) {
                    val bytes = download.downloadedBytes
                    // The save runs on the executor, the same place refresh checks the file.
                    executor.execute {
                        if (success && download.httpStatusCode in 200..299 && bytes != null) {
                            Helpers.saveBytesToDisk(mraidFiles.mraidFile, bytes)
                        } else {
                            Log.warn("MRAID download failed: ${download.httpStatusCode} $exception")
                        }
                        isDownloading = false
                    }
                }
            }
            appdataNetworking.queueDownload(download)
        }
    }
}
