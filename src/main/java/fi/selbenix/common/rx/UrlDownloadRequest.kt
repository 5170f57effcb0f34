package fi.selbenix.common.rx

import fi.selbenix.common.urldownload.ContentType
import fi.selbenix.common.urldownload.URLDownload
import java.io.File
import java.net.URL

/**
 * What UrlSingleFactory and UrlAsyncFactory turn into a URLDownload. A destination file makes it
 * a file download; otherwise the body is kept in memory.
 */
data class UrlDownloadRequest(
    val url: URL,
    val destinationFile: File? = null,
    val method: URLDownload.RequestMethod = URLDownload.RequestMethod.GET,
    val headers: Map<String, String>? = null,
    val contentType: ContentType? = null,
    val bytesToUpload: ByteArray? = null,
    val timeoutInMilliseconds: Long? = null,
    val prioritized: Boolean = false,
)
