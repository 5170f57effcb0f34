package fi.selbenix.maggio.library

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * The launch state of the app that LaunchActivity and LibraryActivity follow, and the app instance
 * it belongs to.
 */
class StandaloneState {
    private val mutableState = MutableStateFlow<AppState>(AppState.Uninitialized)
    val state: StateFlow<AppState> = mutableState

    internal var app: StandaloneApp? = null
        private set

    internal fun update(app: StandaloneApp) {
        this.app = app
    }

    fun setWaitingForAppconfig() {
        // A missing SD card can't be recovered by waiting, so the state is kept.
        if (mutableState.value != AppState.SdCardMissing) mutableState.value = AppState.Waiting
    }

    fun onAppInitializationFailed(code: String) {
        mutableState.value = AppState.RecoverableError(code)
    }

    fun onAppReadyToLaunch() {
        mutableState.value = AppState.Ok
    }

    fun setSdCardMissing() {
        mutableState.value = AppState.SdCardMissing
    }

    fun reset() {
        mutableState.value = AppState.Uninitialized
    }
}
