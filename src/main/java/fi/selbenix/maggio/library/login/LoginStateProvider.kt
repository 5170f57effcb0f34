/*
 * Tracks whether a user is logged in by watching a stream of tokens, and reports changes as
 * LoginState values both to registered listeners and through an Rx observable. The constructor
 * starts collecting tokenFlow in the given scope. Each emission is compared with the last stored
 * token: null after a token means logout, a token after null means login, and two tokens whose JWT
 * entitlements differ mean an entitlement change. The current token and the user name come on
 * demand from the injected providers, separately from the stored token.
 */
package fi.selbenix.maggio.library.login

import fi.selbenix.maggio.library.entitlements.Jwt
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

class LoginStateProvider(
    private var currentStoredToken: String?,
    private val tokenFlow: SharedFlow<String?>,
    private val tokenProvider: suspend () -> String?,
    private val userNameProvider: () -> String?,
    private val scope: CoroutineScope,
) {

    /**
     * Using a set means the same listener added twice is kept once. Listeners stay held until they
     * are removed.
     */
    private val loginStateListeners = mutableSetOf<Listener>()
    private val loginStatePublisher = PublishSubject.create<LoginState>()
    val loginState: Observable<LoginState> = loginStatePublisher

    init {
        // Collection starts at construction and runs for as long as the scope stays active.
        tokenFlow.onEach(::checkUpdatedToken)
            .launchIn(scope)
    }

    private fun checkUpdatedToken(newToken: String?) {
        val oldToken = currentStoredToken

        // Null followed by null changes nothing and notifies no one.
        if (newToken == null && oldToken != null) {
            currentStoredToken = null
            notifyListeners(LoginState.LOGGED_OUT)
        } else if (newToken != null && oldToken == null) {
            currentStoredToken = newToken
            notifyListeners(LoginState.LOGGED_IN)
        } else if (newToken != null && oldToken != null) {
            val newUserEntitlementJwt = Jwt(newToken)
            val oldUserEntitlementJwt = Jwt(oldToken)
            // The stored token is replaced even when the entitlements are equal, so the next
            // comparison uses the newest token.
            currentStoredToken = newToken
            if (newUserEntitlementJwt.entitlements != oldUserEntitlementJwt.entitlements) {
                notifyListeners(LoginState.ENTITLEMENTS_CHANGED)
            }
        }
    }

    private fun notifyListeners(status: LoginState) {
        loginStateListeners.forEach { listener ->
            listener.onUserLoggedInStatusChanged(status)
        }
        // Listeners are called first, then the publisher emits. A PublishSubject does not replay,
        // so states emitted before a subscription are lost to that subscriber.
        loginStatePublisher.onNext(status)
    }

    fun addLoginStateListener(listener: Listener) {
        loginStateListeners.add(listener)
    }

    suspend fun currentToken(): String? {
        return tokenProvider()
    }

    fun getUserName(): String? {
        return userNameProvider()
    }

    fun isUserLoggedIn(): Boolean {
        // This reflects the last token seen from the flow or the constructor, not a fresh call to
        // tokenProvider.
        return currentStoredToken != null
    }

    fun removeLoginStateListener(listener: Listener) {
        loginStateListeners.remove(listener)
    }

    enum class LoginState {
        LOGGED_IN,
        LOGGED_OUT,
        ENTITLEMENTS_CHANGED
    }

    interface Listener {
        fun onUserLoggedInStatusChanged(status: LoginState)
    }
}
