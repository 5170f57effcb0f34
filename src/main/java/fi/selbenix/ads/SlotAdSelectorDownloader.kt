package fi.selbenix.ads

import fi.selbenix.common.Log
import fi.selbenix.common.interfaces.AppdataNetworking
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.common.urldownload.setIfNoneMatch

/**
 * Downloads the slot ad selector script, sending the ETag of the stored copy so that an unchanged
 * script comes back as 304.
 */
class SlotAdSelectorDownloader(
    private val appdataNetworking: AppdataNetworking,
    private var urlDownload: URLDownload?,
) {
    private val url = urlDownload!!.getURL()

    sealed class Result {
        object NotModified : Result()
        object Failed : Result()
        class Downloaded(val javascript: String, val etag: String?) : Result()
    }

    fun download(etag: String?, completion: (Result) -> Unit) {
        // The download given at construction serves the first request; later ones get new ones.
        val download = urlDownload ?: appdataNetworking.downloadToMemory(url)
        urlDownload = null
        etag?.let { download.setIfNoneMatch(it) }
        download.listener = object : URLDownload.Listener() {
            override fun onCompletion(download: URLDownload, success: Boolean, exception: Exception?) {
                val status = download.httpStatusCode
                val bytes = download.downloadedBytes
                completion(
                    when {
                        status == 304 -> Result.NotModified
                        success && status in 200..299 && bytes != null ->
                            Result.Downloaded(String(bytes, Charsets.UTF_8), download.getResponseHeader("ETag"))
                        else -> {
                            Log.warn("Ad selector download failed: $status $exception")
                            Result.Failed
                        }
                    }
                )
            }
        }
        appdataNetworking.queueDownload(download)
    }
}
