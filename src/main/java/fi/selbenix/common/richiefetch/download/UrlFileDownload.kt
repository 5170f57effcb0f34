/*
 * Runs one URLDownload and reports through FileDownloadListener, with the body always ending up in
 * file.
 */
package fi.selbenix.common.richiefetch.download

import fi.selbenix.common.interfaces.AppdataNetworking
import fi.selbenix.common.urldownload.URLDownload
import java.io.File
import java.io.IOException
import java.net.URL

/** Downloads [url] afresh into [file]; only a 200 counts as success. */
internal class UrlFileDownload(
    private val networking: AppdataNetworking,
    private val url: URL,
    private val file: File,
) : IFileDownload {
    private var download: URLDownload? = null

    override fun cancel() {
        download?.cancel()
    }

    override fun start(listener: FileDownloadListener) {
        // The old file is removed first, so a failed attempt leaves no stale content behind.
        file.delete()
        // When networking gives no file download, the body is fetched into memory and written to
        // file on success.
        val download = networking.downloadToFile(url, file) ?: networking.downloadToMemory(url)
        download.setListener(object : URLDownload.Listener() {
            override fun onCompletion(download: URLDownload, success: Boolean, exception: Exception?) {
                // Any other status, 206 included, is a failure. The reported size is the file's
                // length after writing.
                if (success && download.httpStatusCode == 200) {
                    if (download.destinationFile == null) file.writeBytes(download.downloadedBytes)
                    listener.onSucceedDownloadToPath(this@UrlFileDownload, file.path, file.length())
                } else {
                    listener.onFailDownload(this@UrlFileDownload, exception ?: IOException("HTTP ${download.httpStatusCode} for $url"))
                }
            }
        })
        this.download = download
        networking.queueDownload(download)
    }
}
