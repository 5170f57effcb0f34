/*
 * Models a download's progress as byte counts, its failure with an optional exception, or its
 * completion with a typed response; covariance lets Completed of any subtype count as
 * AsyncDownloadEvent<UrlDownloadResponse>.
 */
package fi.selbenix.common.coroutines

import fi.selbenix.common.rx.UrlDownloadResponse

public sealed interface AsyncDownloadEvent<out T : UrlDownloadResponse> {
    public data class Progress(
        public val downloadedBytes: Long,
        public val expectedTotalBytes: Long,
    ) : AsyncDownloadEvent<UrlDownloadResponse>

    public data class Failed(public val error: Exception?) : AsyncDownloadEvent<UrlDownloadResponse>

    public data class Completed<T : UrlDownloadResponse>(public val response: T) : AsyncDownloadEvent<T>
}
