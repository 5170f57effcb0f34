package fi.selbenix.maggio.library.ui

/** What opened the app with an intent for LibraryActivity. */
enum class IntentSource {
    NOTIFICATION,
    UNIVERSAL_LINK,
}
