package fi.selbenix.maggio.library.ui

import fi.selbenix.common.analytics.Event
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.event.LibraryAnalytics

/**
 * Signs the user out: forgets the entitlements token, the user name and the OAuth2 tokens. With
 * [logOut]`(true)` the sign-out is the end of it (the user's choice, or a forced logout), so the
 * entitlements are fetched again from what is left (purchases), the downloaded e-editions are
 * deleted and analytics hear of it; with
 * `false` a new sign-in follows at once and does that itself.
 */
class LogOutInteractor {
    fun logOut(hasUserCancelled: Boolean) {
        val async = Provider.async
        val userProfile = Provider.static.userProfile
        async?.tokenGateway?.let { it.token = null } ?: run { userProfile.distfreeToken = null }
        userProfile.userName = null
        async?.oauth2LoginManager?.logOut()
        if (hasUserCancelled) {
            async?.entitlementsProvider?.refreshEntitlementsIgnoringExpiry()
            Provider.editionsStandalone.get()?.cleanupOnLogout()
            LibraryAnalytics.setSignedIn(false)
            LibraryAnalytics.write(Event.create("Sign out"))
        }
    }
}
