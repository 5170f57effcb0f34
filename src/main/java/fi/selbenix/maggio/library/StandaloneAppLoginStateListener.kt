/*
 * Keeps the analytics signed-in flag in step with the login state changes reported to this
 * listener.
 */
package fi.selbenix.maggio.library

import fi.selbenix.maggio.library.event.LibraryAnalytics
import fi.selbenix.maggio.library.login.LoginStateProvider

/**
 * Listener report Login / logout state
 */
internal class StandaloneAppLoginStateListener : fi.selbenix.maggio.library.login.LoginStateProvider.Listener {
    override fun onUserLoggedInStatusChanged(status: LoginStateProvider.LoginState) {
        when (status) {
            // An entitlements change is treated the same as a login, so it also sets the flag to
            // true.
            LoginStateProvider.LoginState.LOGGED_IN, LoginStateProvider.LoginState.ENTITLEMENTS_CHANGED -> LibraryAnalytics.setSignedIn(true)
            LoginStateProvider.LoginState.LOGGED_OUT -> LibraryAnalytics.setSignedIn(false)
        }
    }
}
