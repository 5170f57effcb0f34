/*
 * Carries the cancel flag and the current step of one fetch. Fetch polls isCanceled between steps
 * and points current at the running download.
 */
package fi.selbenix.common.richiefetch.download

/** One asset-pack fetch started by Fetch; cancelling it stops the file in progress. */
class Download internal constructor(val manifestUrl: String) {
    interface DownloadDelegate {
        fun onDownloadFail(download: Download, exception: Exception?)
        fun onDownloadProgress(download: Download, bytesReceived: Long, totalBytes: Long)
        fun onDownloadSuccess(download: Download)
        fun onFileDownloadedToRelativePath(download: Download, fileRelativePath: String)
    }

    @Volatile
    var isCanceled = false
        private set

    @Volatile
    internal var current: IFileDownload? = null

    /**
     * The flag is set first, so a step that starts after cancel still sees it.
     */
    fun cancel() {
        isCanceled = true
        current?.cancel()
    }
}
