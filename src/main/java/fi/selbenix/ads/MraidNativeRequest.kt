/*
 * Makes one HTTP request described by JSON and always answers completion exactly once. Any
 * exception while building the request answers at once with status 0 and an error. Otherwise the
 * answer comes from the download callback.
 */
package fi.selbenix.ads

import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.urldownload.URLDownload
import java.net.URL
import org.json.JSONObject

/**
 * An HTTP request that an MRAID page asks the app to make for it:
 * `{"url", "method", "headers": {...}, "body"}` answers `{"status", "body"}` (status 0 when the
 * request could not be made).
 */
class MraidNativeRequest(private val queue: IUrlDownloadQueue) {
    fun perform(request: JSONObject, completion: (JSONObject) -> Unit) {
        val download = try {
            queue.urlDownloadFactory.downloadToMemory(URL(request.getString("url"))).apply {
                // The method name is uppercased, so post and POST are the same.
                requestMethod = URLDownload.RequestMethod.fromString(request.optString("method", "GET").uppercase())
                request.optJSONObject("headers")?.let { headers ->
                    headers.keys().forEach { setRequestHeader(it, headers.getString(it)) }
                }
                if (request.has("body")) bytesToUpload = request.getString("body").toByteArray()
            }
        } catch (e: Exception) {
            completion(JSONObject().put("status", 0).put("error", e.toString()))
            return
        }
        download.listener = object : URLDownload.Listener() {
            override fun onCompletion(download: URLDownload, success: Boolean, exception: Exception?) {
                val body = download.downloadedBytes?.let { String(it, Charsets.UTF_8) }
                completion(
                    JSONObject()
                        .put("status", if (success) download.httpStatusCode else 0)
                        .put("body", body ?: JSONObject.NULL)
                )
            }
        }
        queue.queueDownload(download)
    }
}
