package fi.selbenix.maggio.library.notifications

import fi.selbenix.common.Log
import fi.selbenix.common.interfaces.AppdataNetworking
import fi.selbenix.common.urldownload.URLDownload
import org.json.JSONObject

/**
 * Sends the push registrations (token, topics) to the appconfig's registration URL. A request made
 * before the appconfig is known, or one that fails, is kept and sent again by sendDeferredRequests.
 */
class NotificationRequestHandler(
    private val appdataNetworking: AppdataNetworking,
    private val configProvider: PushNotificationConfigProvider,
) {
    private val deferred = mutableListOf<JSONObject>()

    fun registerToken(request: JSONObject) = send(request)

    /** A registration without topics, which unsubscribes the token from all of them. */
    fun deregisterToken(request: JSONObject) = send(request)

    fun sendDeferredRequests() {
        val requests = synchronized(deferred) { deferred.toList().also { deferred.clear() } }
        requests.forEach { send(it) }
    }

    private fun send(request: JSONObject) {
        val url = configProvider.getPushNotificationConfig()?.registrationUrl ?: run {
            defer(request)
            return
        }
        val download = appdataNetworking.urlDownloadFactory.downloadToMemory(url)
        download.requestMethod = URLDownload.RequestMethod.POST
        download.contentType = "application/json"
        download.bytesToUpload = request.toString().toByteArray()
        download.listener = object : URLDownload.Listener() {
            override fun onCompletion(download: URLDownload, success: Boolean, exception: Exception?) {
                if (!success || download.httpStatusCode !in 200..299) {
                    Log.warn("Push registration failed (${download.httpStatusCode}): $exception")
                    defer(request)
                }
            }
        }
        appdataNetworking.queueDownload(download)
    }

    private fun defer(request: JSONObject) {
        synchronized(deferred) { deferred += request }
    }
}
