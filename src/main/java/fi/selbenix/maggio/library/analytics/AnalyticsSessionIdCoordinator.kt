package fi.selbenix.maggio.library.analytics

import fi.selbenix.maggio.library.event.LibraryAnalytics
import java.util.UUID

/**
 * Gives the analytics events of a session a common "SessionId". A return to the app after
 * [timeoutMs] in the background starts a new session id.
 */
class AnalyticsSessionIdCoordinator(
    private val timeoutMs: Long = 30 * 60 * 1000L,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    var sessionId: String? = null
        private set
    private var lastActive = 0L

    fun onStartSession() {
        sessionId = UUID.randomUUID().toString()
        lastActive = clock()
        LibraryAnalytics.addExternalAttributes(mapOf("SessionId" to sessionId!!))
    }

    fun onEndSession() {
        lastActive = clock()
    }

    fun onResumeSession() {
        if (sessionId == null || clock() - lastActive > timeoutMs) {
            onStartSession()
        } else {
            lastActive = clock()
        }
    }
}
