package fi.selbenix.common.networking

import android.content.SharedPreferences
import fi.selbenix.common.Log
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.interfaces.UrlDownloadFactory
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.common.urldownload.setIfNoneMatch
import java.net.URL

/**
 * A conditional GET of [url]: the ETag of the last accepted body is kept in [preferences] under
 * [etagKey] and sent as If-None-Match. The callback runs on the main thread.
 */
class EtagDownload(
    private val url: URL,
    private val downloadFactory: UrlDownloadFactory,
    private val downloadQueue: IUrlDownloadQueue,
    private val preferences: SharedPreferences,
    private val etagKey: String,
    private val networkStateProvider: NetworkStateProvider,
) {
    enum class Result { UPDATED, NOT_MODIFIED, FAILED }

    /**
     * A 200 body goes to [accept]; its ETag is kept only when [accept] takes it. Offline, nothing
     * is requested and the result is FAILED.
     */
    fun download(useEtag: Boolean = true, accept: (ByteArray) -> Boolean, callback: (Result) -> Unit) {
        if (!networkStateProvider.isInternetConnectionAvailable) {
            callback(Result.FAILED)
            return
        }
        val download = downloadFactory.downloadToMemory(url)
        if (useEtag) download.setIfNoneMatch(preferences.getString(etagKey, null))
        download.setListener(object : URLDownload.Listener() {
            override fun onCompletion(download: URLDownload, success: Boolean, exception: Exception?) {
                val result = when {
                    !success -> Result.FAILED
                    download.httpStatusCode == 304 -> Result.NOT_MODIFIED
                    download.httpStatusCode == 200 && accept(download.downloadedBytes) -> {
                        preferences.edit().putString(etagKey, download.etag).apply()
                        Result.UPDATED
                    }
                    else -> Result.FAILED
                }
                if (result == Result.FAILED) Log.warn("Download of $url failed: ${download.httpStatusCode}, $exception")
                callback(result)
            }
        })
        downloadQueue.queueDownload(download)
    }
}
