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
    private var sessionStarted = 0L

    fun onStartSession() {
        sessionId = UUID.randomUUID().toString()
        sessionStarted = clock()
        LibraryAnalytics.addExternalAttributes(mapOf("SessionId" to sessionId!!))
    }

    fun onResumeSession() {
        if (sessionId == null || clock() - sessionStarted > timeoutMs) {
            onStartSession()
        } else {
            sessionStarted = clock()
        }
    }
}
