package fi.selbenix.common

/** Whether this run is an alpha (internal test / debug mode) build; set by the app at start. */
object AlphaBuildSettings {
    @Volatile
    private var alphaBuild = false

    @JvmStatic
    val isAlphaBuild: Boolean
        get() = alphaBuild

    @JvmStatic
    fun setAlphaBuild(isAlphaBuild: Boolean) {
        alphaBuild = isAlphaBuild
    }
}
