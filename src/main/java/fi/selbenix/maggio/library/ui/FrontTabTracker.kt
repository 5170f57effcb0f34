/*
 * Broadcasts a front tab id to strongly held listeners in registration order. Duplicates are not
 * filtered, so a listener added twice is called twice.
 */
package fi.selbenix.maggio.library.ui

class FrontTabTracker {
    fun interface Listener {
        fun onFrontTabChanged(tabId: String)
    }

    private val listeners: MutableList<Listener> = mutableListOf()

    fun addListener(listener: Listener) {
        listeners += listener
    }

    fun frontTabChangedToTab(tabId: String) {
        for (listener in listeners)
            listener.onFrontTabChanged(tabId)
    }

    fun removeListener(listener: Listener) {
        listeners -= listener
    }
}
