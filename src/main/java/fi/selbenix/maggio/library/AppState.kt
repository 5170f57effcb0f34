package fi.selbenix.maggio.library

sealed interface AppState {
    data object Uninitialized : AppState

    /**
     * Default state when the application is starting up and waiting to get initialized.
     */
    data object Waiting : AppState

    /**
     * App has been initialized succesfully and is ready to use.
     */
    data object Ok : AppState

    /**
     * Some error has prevented the application from initializing and the user should be notified.
     *
     * These are recoverable errors, and should _NOT_ include errors like storage with SD card
     * errors, which have SdCardMissing instead.
     */
    data class RecoverableError(
        val errorCode: String,
    ) : AppState

    /**
     * This is kept separate from RecoverableError so that storage failures are not reported as
     * recoverable.
     */
    data object SdCardMissing : AppState
}
