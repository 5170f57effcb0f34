package fi.selbenix.common.ui.tabbar

/** Whether the library screen is shown; the screen sets it as it is shown and hidden. */
object LibraryVisibilityTracker {
    @Volatile
    private var libraryVisible = true

    @JvmStatic
    fun isLibraryVisible(): Boolean = libraryVisible

    @JvmStatic
    fun setLibraryVisible(visible: Boolean) {
        libraryVisible = visible
    }
}
