/*
 * onEvent looks up the HTTP events configured for an event name, builds one context map through
 * eventContext, and calls send for each event whose consent check passes. send renders the url,
 * body and headers, then queues a download whose listener stores successful responses. Session,
 * signed-in and attribute fields are plain mutable state set by the LibraryEventLogger callbacks,
 * while contextValues is a concurrent map fed by updateAnalyticsContext. Until startSession or
 * resumeSession runs, session_id is left out.
 */
package fi.selbenix.common.analytics.http

import fi.selbenix.common.Log
import fi.selbenix.common.analytics.AppInstallIdentifier
import fi.selbenix.common.analytics.Event
import fi.selbenix.common.analytics.LibraryEventLogger
import fi.selbenix.common.interfaces.AnalyticsContextProvider
import fi.selbenix.common.interfaces.AnalyticsContextUpdater
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentInterface
import fi.selbenix.common.sharedstate.SharedStateStorage
import fi.selbenix.common.urldownload.ContentType
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.common.urldownload.setContentType
import java.net.URL
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Posts the app's analytics events as the appconfig's HTTP analytics configuration describes:
 * every [HttpAnalyticsEvent] listed under an event's name becomes one request, its url, headers
 * and body rendered by [HttpEventMustacheBodyRenderer] from the event context. The context holds
 * the global, external and event attributes (attributes whose consent key is not given are
 * left out), the bound parameters, `event_name`, `session_id`, `timestamp` (ISO 8601, UTC),
 * `timestamp_ms`, `device_token`, `app_set_identifier`, `app_install_identifier`, `user_agent`,
 * `signed_in`, `iab_consent_string`, `us_privacy_string`, `privacy_policy_consent` and
 * `shared_state` (stored responses by key, as text). An event with a required consent key is only
 * sent while that consent is given. A response is stored in [sharedStateStorage] under the event's
 * `response_store_key`. Values given through [updateAnalyticsContext] join the context too, and
 * [analyticsContext] gives the context without an event.
 */
class HttpEventLogger(
    private val configuration: HttpAnalyticsConfiguration?,
    private val appSetIdentifier: String?,
    private val downloadQueue: IUrlDownloadQueue,
    private val userAgent: String,
    private val privacyPolicyConsentProvider: () -> PrivacyPolicyConsentInterface?,
    private val deviceToken: String?,
    private val appInstallIdentifier: AppInstallIdentifier?,
    private val sharedStateStorage: SharedStateStorage,
) : LibraryEventLogger, AnalyticsContextProvider, AnalyticsContextUpdater {
    /**
     * A ConcurrentHashMap refuses null values, which is why updateAnalyticsContext turns a null
     * into a removal.
     */
    private val contextValues = java.util.concurrent.ConcurrentHashMap<String, Any>()
    private var globalAttributes: Map<String, Any?> = emptyMap()
    /**
     * Accumulates across addExternalAttributes calls, and a repeated key keeps its latest value.
     */
    private val externalAttributes = mutableMapOf<String, Any?>()
    private var sessionId: String? = null
    private var isSignedIn = false

    override fun startSession() {
        sessionId = UUID.randomUUID().toString()
    }

    override fun endSession() {
        sessionId = null
    }

    /**
     * Keeps a running session's id and only makes a new one when none exists.
     */
    override fun resumeSession() {
        if (sessionId == null) startSession()
    }

    override fun setGlobalAttributes(globalAttributes: JSONObject?) {
        // plainValue turns a JSONObject into a Map, so the cast holds.
        this.globalAttributes = globalAttributes?.let { plainValue(it) as Map<String, Any?> } ?: emptyMap()
    }

    override fun addExternalAttributes(externalAttributes: Map<String, Any>) {
        this.externalAttributes.putAll(externalAttributes)
    }

    override fun removeExternalAttribute(externalAttribute: String) {
        externalAttributes.remove(externalAttribute)
    }

    override fun setSignedIn(isSignedIn: Boolean) {
        this.isSignedIn = isSignedIn
    }

    override fun updateAnalyticsContext(values: Map<String, Any?>) {
        values.forEach { (key, value) -> if (value == null) contextValues.remove(key) else contextValues[key] = value }
    }

    /**
     * Without an event, event_name is null and so is absent from the result.
     */
    override fun analyticsContext(): Map<String, Any?> = eventContext(null, privacyPolicyConsentProvider())

    override fun onEvent(event: Event) {
        // Events without HTTP configuration return before the consent provider is asked.
        val httpEvents = configuration?.events?.get(event.name) ?: return
        val consent = privacyPolicyConsentProvider()
        // Built once, so all requests of one event share the same timestamp and session id.
        val context = eventContext(event, consent)
        httpEvents.forEach { httpEvent ->
            val requiredKey = httpEvent.requiredPrivacyPolicyConsentKey
            // A missing consent object counts as consent not given, so the request is skipped.
            if (requiredKey != null && consent?.hasPrivacyConsentForKey(requiredKey) != true) return@forEach
            // Each request is tried on its own, so a malformed rendered URL in one does not stop
            // the rest.
            try {
                send(httpEvent, context)
            } catch (e: Exception) {
                Log.warn("Could not send event ${event.name}: $e")
            }
        }
    }

    private fun eventContext(event: Event?, consent: PrivacyPolicyConsentInterface?): Map<String, Any> {
        val context = mutableMapOf<String, Any?>()
        // Later puts win: global attributes, then external ones, then updateAnalyticsContext
        // values, then event attributes. The fixed keys below override them all, so an event
        // attribute named timestamp is replaced.
        context.putAll(globalAttributes)
        context.putAll(externalAttributes)
        context.putAll(contextValues)
        event?.attributes?.forEach { (key, value) -> context[key] = plainValue(value) }
        // Consent removal runs on the merged map, so an attribute is dropped whichever layer
        // supplied it, while the bound parameters added next survive it.
        configuration?.consentKeys?.forEach { key ->
            if (consent?.hasPrivacyConsentForKey(key) != true) {
                configuration.attributesForConsentKey(key).forEach { context.remove(it) }
            }
        }
        configuration?.boundParameters?.filterNotNull()?.forEach { context[it.parameter] = it.value(consent) }
        val now = Date()
        context["event_name"] = event?.name
        context["session_id"] = sessionId
        // Each call makes a fresh formatter, since SimpleDateFormat is not safe to share between
        // threads.
        context["timestamp"] = isoFormat().format(now)
        context["timestamp_ms"] = now.time
        context["device_token"] = deviceToken
        context["app_set_identifier"] = appSetIdentifier
        context["app_install_identifier"] = appInstallIdentifier?.getId()
        context["user_agent"] = userAgent
        context["signed_in"] = isSignedIn
        context["iab_consent_string"] = consent?.getIabString()
        context["us_privacy_string"] = consent?.getUsString()
        context["privacy_policy_consent"] = consent?.getAnalyticsPrivacyPolicyConsentString()
        // Inner null values stay in this map; only top-level nulls are filtered out below.
        context["shared_state"] = sharedStateStorage.keys.associateWith { key ->
            sharedStateStorage[key]?.let { String(it, Charsets.UTF_8) }
        }
        // Null values are left out, so the renderer shows them as missing.
        @Suppress("UNCHECKED_CAST")
        return context.filterValues { it != null } as Map<String, Any>
    }

    private fun send(httpEvent: HttpAnalyticsEvent, context: Map<String, Any>) {
        // If the URL template renders to null, no request is made.
        val url = HttpEventMustacheBodyRenderer.renderTemplate(httpEvent.url, context) ?: return
        val download = downloadQueue.urlDownloadFactory.downloadToMemory(URL(url))
        val body: String? = when (httpEvent.getOutputMode()) {
            HttpAnalyticsEvent.OutputMode.TEXT -> HttpEventMustacheBodyRenderer.renderTemplate(httpEvent.body, context)
            HttpAnalyticsEvent.OutputMode.JSON -> {
                download.setContentType(ContentType.JSON)
                HttpEventMustacheBodyRenderer.renderTemplate(httpEvent.bodyJson, context, asJson = true)
            }
            HttpAnalyticsEvent.OutputMode.FORM -> {
                download.setContentType(ContentType.FORM)
                // Names and rendered values are URL-encoded and joined with &, and a null render
                // becomes an empty value: name a with value x y gives a=x+y. Without parameters
                // the body is null.
                httpEvent.bodyParameters?.entries?.joinToString("&") { (name, template) ->
                    URLEncoder.encode(name, "UTF-8") + "=" +
                        URLEncoder.encode(HttpEventMustacheBodyRenderer.renderTemplate(template, context) ?: "", "UTF-8")
                }
            }
        }
        // A configured method wins and may be lowercase; otherwise a body means POST and no body
        // means GET.
        download.requestMethod = URLDownload.RequestMethod.fromString(
            (httpEvent.method ?: if (body != null) "POST" else "GET").uppercase()
        )
        // A header whose template renders to null is not set.
        httpEvent.headers?.forEach { (name, template) ->
            HttpEventMustacheBodyRenderer.renderTemplate(template, context)?.let { download.setRequestHeader(name, it) }
        }
        download.setRequestHeader("User-Agent", userAgent)
        body?.let { download.bytesToUpload = it.toByteArray() }
        val storeKey = httpEvent.responseStoreKey
        download.listener = object : URLDownload.Listener() {
            override fun onCompletion(download: URLDownload, success: Boolean, exception: Exception?) {
                val bytes = download.downloadedBytes
                // Any status outside 200 to 299 counts as a failure, 304 included, and stores
                // nothing.
                if (!success || download.httpStatusCode !in 200..299) {
                    Log.warn("Analytics request to $url failed: ${download.httpStatusCode} $exception")
                } else if (storeKey != null && bytes != null) {
                    // Later events see these bytes as text under shared_state.
                    sharedStateStorage[storeKey] = bytes
                }
            }
        }
        // The listener, not the try in onEvent, reports how the request went.
        downloadQueue.queueDownload(download)
    }

    /**
     * Gives milliseconds with a literal Z, which is correct only because the zone is set to UTC.
     */
    private fun isoFormat() = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }

    companion object {
        /** org.json values as plain maps and lists, which the templates can walk. */
        private fun plainValue(value: Any?): Any? = when (value) {
            // JSONObject.NULL becomes null at any depth, and objects and arrays become maps and
            // lists recursively.
            null, JSONObject.NULL -> null
            is JSONObject -> value.keys().asSequence().associateWith { plainValue(value.opt(it)) }
            is JSONArray -> (0 until value.length()).map { plainValue(value.opt(it)) }
            else -> value
        }
    }
}
