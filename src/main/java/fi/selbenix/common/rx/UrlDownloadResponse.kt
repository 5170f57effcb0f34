/*
 * Result types for a finished URLDownload. Both variants expose the status code and a header
 * lookup. File carries the destination file and Memory carries the downloaded bytes. Their make
 * factories read these values from the download after it has completed.
 */
package fi.selbenix.common.rx

import fi.selbenix.common.urldownload.URLDownload

sealed class UrlDownloadResponse(
    private val getHeader: (String) -> String?,
    val statusCode: Int,
) {
    /**
     * Delegates to the function given at construction; the factories pass
     * download::getResponseHeader, so each lookup goes to the download object.
     */
    fun responseHeader(name: String): String? = getHeader(name)

    class File(val file: java.io.File, getHeader: (String) -> String?, statusCode: Int) : UrlDownloadResponse(getHeader, statusCode) {
        companion object {
            fun make(download: URLDownload): File {
                // Throws IllegalStateException if the download was not created with a destination
                // file.
                val destinationFile = checkNotNull(download.destinationFile) { "Destination file not set" }
                return File(destinationFile, download::getResponseHeader, download.httpStatusCode)
            }
        }
    }

    class Memory(val bytes: ByteArray, getHeader: (String) -> String?, statusCode: Int) : UrlDownloadResponse(getHeader, statusCode) {
        companion object {
            fun make(download: URLDownload): Memory {
                val downloadedBytes = download.downloadedBytes
                return Memory(downloadedBytes, download::getResponseHeader, download.httpStatusCode)
            }
        }
    }
}
