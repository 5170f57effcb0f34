/*
 * Process-wide registry that maps a tab id to its FrontTabTracker. set replaces any existing
 * tracker for that id.
 */
package fi.selbenix.maggio.library.ui

object FrontTabTrackers {
    /**
     * Keys are nullable only for lookup; set accepts only non-null ids, so get(null) always
     * returns null.
     */
    private val trackers: MutableMap<String?, FrontTabTracker> = mutableMapOf()

    fun get(tabId: String?): FrontTabTracker? = trackers[tabId]

    fun set(tabId: String, tracker: FrontTabTracker) {
        trackers[tabId] = tracker
    }
}
