/*
 * Wraps a no-argument Boolean check that is run on each isSignedIn call. The factory asks the
 * LoginStateProvider at call time and answers false when the provider is null.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.maggio.library.login.LoginStateProvider

data class UserIsSignedInProvider(
    private val call: () -> Boolean
) {
    fun isSignedIn(): Boolean =
            call()

    companion object {
        fun make(loginStateProvider: LoginStateProvider?): UserIsSignedInProvider =
                UserIsSignedInProvider {
                    loginStateProvider?.isUserLoggedIn()
                            ?: false
                }
    }
}
