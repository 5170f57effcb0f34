/*
 * Turns a manifest URL into a complete assets directory. startDownloadingManifest returns a
 * Download at once and starts the manifest download. On success, the work moves to a single daemon
 * executor thread. That thread parses the manifest, runs fetchFiles over the entries one by one,
 * stores a manifest that came from the network and then reports success. fetchFiles blocks that
 * thread in awaitDownload for each file until its URLDownload completes. Download.current is
 * pointed at the step in progress, so Download.cancel reaches the manifest download first and each
 * file download later.
 */
package fi.selbenix.common.richiefetch

import fi.selbenix.common.Log
import fi.selbenix.common.interfaces.AppdataNetworking
import fi.selbenix.common.interfaces.RunnableQueue
import fi.selbenix.common.richiefetch.download.DiskCheckingManifestDownload
import fi.selbenix.common.richiefetch.download.Download
import fi.selbenix.common.richiefetch.download.FileDownloadListener
import fi.selbenix.common.richiefetch.download.IFileDownload
import fi.selbenix.common.richiefetch.download.UrlFileDownload
import fi.selbenix.common.richiefetch.manifest.Manifest
import fi.selbenix.common.richiefetch.manifest.ManifestParser
import fi.selbenix.common.richiefetch.manifest.ManifestPersistence
import fi.selbenix.common.urldownload.URLDownload
import java.io.File
import java.io.IOException
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Fetches asset packs: a manifest (taken from disk when this URL was fetched before) and the files
 * it lists, into an assets directory. Files already there with the listed size and hash are kept;
 * the others are downloaded into [tempDir] (resuming a broken transfer) and moved into place.
 * Delegate calls come from a background thread.
 */
class Fetch(filesDir: File, private val tempDir: File, private val networking: AppdataNetworking) {
    /**
     * One thread means files are fetched strictly one after another, and as a daemon thread it
     * does not keep the JVM from exiting.
     */
    private val executor = Executors.newSingleThreadExecutor { Thread(it, "Fetch").apply { isDaemon = true } }
    /**
     * Gives DiskCheckingManifestDownload a RunnableQueue whose posts run on the same Fetch thread.
     */
    private val callbackQueue = object : RunnableQueue {
        override fun post(runnable: Runnable) = executor.execute(runnable)
    }

    fun startDownloadingManifest(manifestUrl: String, manifestPath: String, assetsPath: String, delegate: Download.DownloadDelegate): Download {
        val download = Download(manifestUrl)
        tempDir.mkdirs()
        val tempManifest = File(tempDir, File(manifestPath).name + ".manifest")
        val manifestDownload = UrlFileDownload(networking, URL(manifestUrl), tempManifest)
        val diskChecking = DiskCheckingManifestDownload(listOf(manifestPath), tempManifest.path, manifestDownload, executor, callbackQueue)
        // Set before starting, so a cancel made while the manifest loads reaches it.
        download.current = diskChecking
        diskChecking.start(object : FileDownloadListener {
            // The network download answers on the main thread, so the file work moves to the executor.
            override fun onSucceedDownloadToPath(fileDownload: IFileDownload, path: String, bytes: Long) = executor.execute {
                try {
                    // Only the network download's manifest is new. Any other success comes from
                    // DiskCheckingManifestDownload, whose file is read with ManifestPersistence
                    // and not stored again.
                    val fromNetwork = fileDownload === manifestDownload
                    // Resolving "." against the manifest URL drops its last segment:
                    // .../packs/a/manifest.json gives .../packs/a/, the base for every file path.
                    val rootUrl = URL(URL(manifestUrl), ".").toString()
                    val json = tempManifest.readText()
                    val manifest = if (fromNetwork) ManifestParser.parseManifest(json, rootUrl)
                    else ManifestPersistence.parseManifestFromPath(tempManifest.path) ?: throw IOException("Unreadable manifest $manifestPath")
                    // Files are fetched before a network manifest is stored, so a failed or
                    // cancelled fetch writes no new manifest at manifestPath.
                    fetchFiles(download, manifest, File(assetsPath), delegate)
                    if (fromNetwork && !ManifestPersistence.writeManifestData(json, rootUrl, manifestPath)) {
                        throw IOException("Could not store manifest at $manifestPath")
                    }
                    tempManifest.delete()
                    delegate.onDownloadSuccess(download)
                } catch (e: Exception) {
                    Log.warn(e)
                    delegate.onDownloadFail(download, e)
                }
            }

            override fun onFailDownload(fileDownload: IFileDownload, exception: Exception?) {
                delegate.onDownloadFail(download, exception)
            }
        })
        return download
    }

    /** Runs on the executor and returns when every file is in place; throws on the first failure. */
    private fun fetchFiles(download: Download, manifest: Manifest, assetsDir: File, delegate: Download.DownloadDelegate) {
        // Progress counts listed sizes, kept files included. With files of 100 and 50 bytes, the
        // first one reports 100 of 150, whether it was downloaded or already intact.
        val total = manifest.files.sumOf { it.size }
        var done = 0L
        for (file in manifest.files) {
            if (download.isCanceled) throw IOException("Canceled")
            val target = File(assetsDir, file.path)
            // A path that resolves outside assetsDir, such as ../x, is refused. The added
            // separator also keeps a sibling directory such as assets2 from passing as assets.
            if (!target.canonicalPath.startsWith(assetsDir.canonicalPath + File.separator)) throw IOException("Invalid path ${file.path}")
            if (!isIntact(target, file)) {
                // The part's name is the hex SHA-256 of the relative path, so a path maps to the
                // same part on every fetch and a later fetch finds what an earlier one left.
                val part = File(tempDir, sha256(file.path.toByteArray()) + ".part")
                // A part that is already complete but wrong is discarded instead of resumed.
                if (part.length() >= file.size && !isIntact(part, file)) part.delete()
                val url = URL(URL(manifest.rootUrl), file.path)
                awaitDownload(download, networking.downloadToFile(url, part) ?: throw IOException("No file download for $url"))
                // The finished part is checked again. A bad part is deleted so that the next fetch
                // starts it anew.
                if (!isIntact(part, file)) {
                    part.delete()
                    throw IOException("Size or hash mismatch for $url")
                }
                target.parentFile?.mkdirs()
                if (!part.renameTo(target)) throw IOException("Could not move ${file.path} into place")
                delegate.onFileDownloadedToRelativePath(download, file.path)
            }
            done += file.size
            delegate.onDownloadProgress(download, done, total)
        }
    }

    private fun awaitDownload(download: Download, urlDownload: URLDownload) {
        val latch = CountDownLatch(1)
        var failure: Exception? = null
        urlDownload.setListener(object : URLDownload.Listener() {
            override fun onCompletion(download: URLDownload, success: Boolean, exception: Exception?) {
                // Any 2xx counts, so a 206 for a resumed range passes (206 / 100 is 2). A failure
                // without an exception becomes an IOException that carries the status.
                if (!success || download.httpStatusCode / 100 != 2) {
                    failure = exception ?: IOException("HTTP ${download.httpStatusCode} for ${download.url}")
                }
                latch.countDown()
            }
        })
        // Download.cancel now cancels this file's URLDownload. start does nothing because the
        // download is queued directly below.
        download.current = object : IFileDownload {
            override fun cancel() = urlDownload.cancel()
            override fun start(listener: FileDownloadListener) = Unit
        }
        networking.queueDownload(urlDownload)
        // URLDownload drops its completion callback once cancelled, so the latch would never open.
        // Polling isCanceled every 200 ms is what lets a cancelled fetch return.
        while (!latch.await(200, TimeUnit.MILLISECONDS)) {
            if (download.isCanceled) throw IOException("Canceled")
        }
        failure?.let { throw it }
    }

    /**
     * Size is compared first, so a file is hashed only when its length is right. Without a listed
     * hash, size alone decides.
     */
    private fun isIntact(file: File, entry: Manifest.File): Boolean =
        file.isFile && file.length() == entry.size && (entry.sha256 == null || sha256(file.readBytes()) == entry.sha256.lowercase())

    private fun sha256(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
}
