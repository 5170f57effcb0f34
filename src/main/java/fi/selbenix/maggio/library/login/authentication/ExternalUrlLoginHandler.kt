/*
 * Routes a login link that opens the app to one of two sign-in paths. If a stored OAuth2 session
 * is present, the link's URI goes to that session's redirect handling. Otherwise, when an
 * entitlements provider exists, a "token" query parameter signs in the user: the current user is
 * logged out, the token is saved and entitlements are refreshed. Both paths finish in a main-scope
 * coroutine that passes true to the callback.
 */
package fi.selbenix.maggio.library.login.authentication

import android.content.Intent
import android.net.Uri

import fi.selbenix.common.Scopes
import fi.selbenix.common.analytics.Event
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.common.utils.TemporaryObjectHolder
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.entitlements.EntitlementsProvider
import fi.selbenix.maggio.library.entitlements.TokenGateway
import fi.selbenix.maggio.library.event.LibraryAnalytics
import fi.selbenix.maggio.library.login.oauth2.OAuth2LoginSession
import fi.selbenix.maggio.library.ui.LogOutInteractor

import kotlinx.coroutines.Job

public class ExternalUrlLoginHandler
    public constructor(
        private val userProfile: UserProfile,
        private val onEntitlementsProcessedCallback: (Boolean) -> Unit,
    ) {
        private val logOutInteractor = LogOutInteractor()

        // This is read again on every access, so it is null until Provider.async is set.
        private val entitlementsProvider: EntitlementsProvider?
            get() = Provider.async?.entitlementsProvider

        private val tokenGateway: TokenGateway?
            get() = Provider.async?.tokenGateway

        private fun handleOauth(uri: Uri): Boolean {
            // Without a "token" parameter this returns false and nothing else happens.
            uri.getQueryParameter("token")?.let { token ->
                logOutInteractor.logOut(hasUserCancelled = false)

                uri.getQueryParameter("displayname")?.let { displayname ->
                    userProfile.userName = displayname
                }

                logOauthAnalyticsEvent()
                saveTokenAndRefreshEntitlements(token)
                return true
            } ?: return false
        }

        private fun logOauthAnalyticsEvent() {
            // A missing value, or one of another type, writes no event.
            val sessionType = (TemporaryObjectHolder.consume("OauthSessionType") as? OauthSessionType)
            sessionType?.let {
                when (sessionType) {
                    OauthSessionType.LOGIN ->
                        LibraryAnalytics.write(Event.create("OAuth: login flow complete"))
                    OauthSessionType.REGISTRATION ->
                        LibraryAnalytics.write(Event.create("OAuth: registration flow complete"))
                }
            }
        }

        private fun handleOauth2(oAuth2LoginSession: OAuth2LoginSession, uri: Uri): Boolean {
            // True is returned before this coroutine runs. The in-progress marker is consumed and
            // the callback fires only after handleRedirect returns.
            launchWithOuterScope(Scopes.main) {
                oAuth2LoginSession.handleRedirect(uri)
                TemporaryObjectHolder.consume("Oauth2LoginInProgress")
                onEntitlementsProcessedCallback(true)
            }
            return true
        }

        private fun saveTokenAndRefreshEntitlements(token: String): Job = launchWithOuterScope(Scopes.main) {
            // The gateway is read once, so the null check and the assignment see the same
            // instance. With no gateway, the token is stored on the user profile.
            val gateway = tokenGateway
            if (gateway != null) {
                gateway.token = token
            } else {
                userProfile.setTokenAuthorization(token)
            }

            // If there is no provider at this point, no refresh happens and the callback is not
            // invoked.
            entitlementsProvider?.let {
                it.refreshEntitlementsIgnoringExpiry()
                onEntitlementsProcessedCallback(true)
            }
        }

        public fun checkLoginIntent(intent: Intent): Boolean {
            if (Intent.ACTION_VIEW == intent.action) {
                val uri = intent.data
                if (uri != null) {
                    // A stored OAuth2 session takes precedence over the plain token path.
                    val session =
                        TemporaryObjectHolder.consume("Oauth2Session") as? OAuth2LoginSession
                    if (session != null) {
                        return handleOauth2(session, uri)
                    } else if (entitlementsProvider != null) {
                        return handleOauth(uri)
                    }
                }
            }
            // This is reached for a non-VIEW action, a missing URI, or when there is neither a
            // session nor a provider.
            return false
        }
    }
