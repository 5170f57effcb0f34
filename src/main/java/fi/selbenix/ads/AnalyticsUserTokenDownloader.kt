/*
 * Asks the token endpoint for a user token and reports it to the listener once the download
 * completes. The listener gets exactly one call per completed download: the token, or null.
 */
package fi.selbenix.ads

import fi.selbenix.ads.interfaces.IAnalyticsUserTokenDownloader
import fi.selbenix.common.Log
import fi.selbenix.common.interfaces.AppdataNetworking
import fi.selbenix.common.urldownload.URLDownload
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

/**
 * Gets a new anonymous user token: `GET <tokenUrl>?app_id=<id>` answers `{"token": "..."}`.
 */
class AnalyticsUserTokenDownloader(
    private val tokenUrl: String,
    private val appdataNetworking: AppdataNetworking,
) : IAnalyticsUserTokenDownloader {
    override fun downloadToken(applicationIdentifier: String, listener: IAnalyticsUserTokenDownloader.TokenListener) {
        // The identifier is URL-encoded, so characters such as & cannot break the query.
        val url = URL(tokenUrl + "?app_id=" + URLEncoder.encode(applicationIdentifier, "UTF-8"))
        val download = appdataNetworking.downloadToMemory(url)
        download.listener = object : URLDownload.Listener() {
            override fun onCompletion(download: URLDownload, success: Boolean, exception: Exception?) {
                // The result is null when the request failed or returned non-2xx, there is no
                // body, the JSON does not parse, or token is missing or empty.
                val token = try {
                    download.downloadedBytes
                        ?.takeIf { success && download.httpStatusCode in 200..299 }
                        ?.let { JSONObject(String(it, Charsets.UTF_8)).optString("token") }
                        ?.takeIf { it.isNotEmpty() }
                } catch (e: Exception) {
                    Log.warn(e)
                    null
                }
                if (token == null) Log.warn("Analytics token download failed: ${download.httpStatusCode} $exception")
                listener.onToken(token)
            }
        }
        appdataNetworking.queueDownload(download)
    }
}
