package fi.selbenix.maggio.library

/**
 * Steps of the launch in the order they complete, reported through AppLaunchLogForwarder.
 */
enum class LaunchCompletedSteps(val value: Int) {
    SYNC_APP_CONFIG(1),
    REFRESH_ENTITLEMENTS(2),
    INIT_APP(3),
    APP_READY_TO_LAUNCH(4),
    ENSURE_FIREBASE_ID(5),
}
