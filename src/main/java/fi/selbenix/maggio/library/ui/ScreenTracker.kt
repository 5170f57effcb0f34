package fi.selbenix.maggio.library.ui

/**
 * Tells its listeners (the analytics screen id) when the screen the user sees changes.
 */
class ScreenTracker {
    fun interface Listener {
        fun onScreenChanged(screenName: String)
    }

    private val listeners = mutableListOf<Listener>()

    var currentScreen: String? = null
        private set

    fun addListener(listener: Listener) {
        listeners += listener
    }

    fun removeListener(listener: Listener) {
        listeners -= listener
    }

    fun currentScreenChanged(name: String) {
        currentScreen = name
        listeners.toList().forEach { it.onScreenChanged(name) }
    }
}
