/*
 * Represents a news download's outcome: a content stream with its MIME type, or a failure from an
 * exception, an HTTP status or content.
 */
package fi.selbenix.maggio.library.news

import java.io.InputStream

sealed class NewsNetworkingResult {
    data class Ok(val content: InputStream, val mimeType: String) : NewsNetworkingResult()

    data class DownloadError(val exception: Exception) : NewsNetworkingResult()

    data class HttpError(val responseCode: Int) : NewsNetworkingResult()

    /**
     * Carries no data, so one shared instance serves every content failure.
     */
    data object ContentError : NewsNetworkingResult()
}
