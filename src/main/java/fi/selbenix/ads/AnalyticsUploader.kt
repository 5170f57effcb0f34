/*
 * Queues ad analytics events and uploads them in batches. Every state change runs inside
 * backgroundExecutor tasks: adding an event, getting the token, and starting and finishing
 * uploads. isRunning is the exception; resume and pause set it from the caller's thread. An upload
 * needs start first, then resume, a stored or downloaded token, and at least one event. After a
 * successful batch, upload calls itself again until the table is empty.
 */
package fi.selbenix.ads

import android.content.Context
import fi.selbenix.ads.interfaces.IAnalyticsUserTokenDownloader
import fi.selbenix.common.Log
import fi.selbenix.common.interfaces.AppdataNetworking
import fi.selbenix.common.urldownload.ContentType
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.common.urldownload.setContentType
import java.net.URL
import java.util.concurrent.Executor
import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps ad analytics events in a database and uploads them while the app is in the foreground:
 * `POST <eventsUrl>` with `{"app_id", "user_token", "events": [...]}`, at most [BATCH_SIZE] events
 * a request; uploaded events are deleted. Database and network work runs on [backgroundExecutor].
 */
class AnalyticsUploader(
    private val applicationIdentifier: String,
    private val tokenDownloader: IAnalyticsUserTokenDownloader,
    private val uiExecutor: Executor,
    private val backgroundExecutor: Executor,
    private val eventsUrl: String,
    private val appdataNetworking: AppdataNetworking,
) {
    /**
     * Null until start; before then, events are dropped and tokens come back null.
     */
    private var database: AnalyticsEventDatabaseHelper? = null
    @Volatile
    private var isRunning = false
    /**
     * Allows only one upload request at a time.
     */
    private var isUploading = false
    private var isDownloadingToken = false
    private val tokenListeners = mutableListOf<IAnalyticsUserTokenDownloader.TokenListener>()

    fun start(context: Context) {
        database = AnalyticsEventDatabaseHelper(context, applicationIdentifier)
    }

    /**
     * Each new event also starts an upload attempt.
     */
    fun addAnalyticsEvent(event: Event) {
        backgroundExecutor.execute {
            database?.addEvent(event.json.toString())
            upload()
        }
    }

    fun getUserToken(listener: IAnalyticsUserTokenDownloader.TokenListener) {
        backgroundExecutor.execute { withToken { token -> uiExecutor.execute { listener.onToken(token) } } }
    }

    fun resume() {
        isRunning = true
        backgroundExecutor.execute { upload() }
    }

    /**
     * A request already sent still finishes, but the follow-up upload stops at the isRunning
     * check.
     */
    fun pause() {
        isRunning = false
    }

    /** Drops the stored events and the user token. */
    fun invalidate() {
        backgroundExecutor.execute {
            database?.deleteAllEvents()
            database?.setSetting(USER_TOKEN, null)
        }
    }

    /** Calls [completion] on the background executor with the stored or a new token. */
    private fun withToken(completion: (String?) -> Unit) {
        val db = database ?: return completion(null)
        db.getSetting(USER_TOKEN)?.let { return completion(it) }
        // Callers arriving during a token download wait in tokenListeners and share one download.
        // A null token is not stored, so the next call tries again.
        tokenListeners.add(IAnalyticsUserTokenDownloader.TokenListener { completion(it) })
        if (isDownloadingToken) return
        isDownloadingToken = true
        tokenDownloader.downloadToken(applicationIdentifier) { token ->
            backgroundExecutor.execute {
                isDownloadingToken = false
                if (token != null) db.setSetting(USER_TOKEN, token)
                val listeners = tokenListeners.toList()
                tokenListeners.clear()
                listeners.forEach { it.onToken(token) }
            }
        }
    }

    private fun upload() {
        if (!isRunning || isUploading) return
        val db = database ?: return
        // Returns before any token download when there is nothing to send.
        if (db.events(1).isEmpty()) return
        isUploading = true
        withToken { token ->
            val events = db.events(BATCH_SIZE)
            // Without a token, the events stay stored for a later attempt.
            if (token == null || events.isEmpty()) {
                isUploading = false
                return@withToken
            }
            val body = JSONObject()
                .put("app_id", applicationIdentifier)
                .put("user_token", token)
                .put("events", JSONArray().apply { events.forEach { put(JSONObject(it.second)) } })
            val download = appdataNetworking.downloadToMemory(URL(eventsUrl)).apply {
                requestMethod = URLDownload.RequestMethod.POST
                setContentType(ContentType.JSON)
                bytesToUpload = body.toString().toByteArray()
            }
            download.listener = object : URLDownload.Listener() {
                override fun onCompletion(download: URLDownload, success: Boolean, exception: Exception?) {
                    val uploaded = success && download.httpStatusCode in 200..299
                    backgroundExecutor.execute {
                        isUploading = false
                        if (uploaded) {
                            // Only the ids sent are deleted. For example, 250 events go out as
                            // 100, 100 and 50.
                            db.deleteEvents(events.map { it.first })
                            upload()
                        } else {
                            // The events stay; the next addAnalyticsEvent or resume retries.
                            Log.warn("Ad analytics upload failed: ${download.httpStatusCode} $exception")
                        }
                    }
                }
            }
            appdataNetworking.queueDownload(download)
        }
    }

    companion object {
        private const val USER_TOKEN = "user_token"
        private const val BATCH_SIZE = 100
    }
}
