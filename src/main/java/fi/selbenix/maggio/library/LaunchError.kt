package fi.selbenix.maggio.library

/**
 * Error codes shown by LaunchActivity when the app can't be started.
 */
enum class LaunchError(val code: String) {
    APP_CONFIG("E100"),
    APP_CONFIG_404("E101"),
    UNKNOWN("E199"),
    FIREBASE_ID_NULL("E200"),
    FIREBASE_ID_RETRIEVING("E201"),
    FIREBASE_ID_TIMEOUT("E202"),
}
