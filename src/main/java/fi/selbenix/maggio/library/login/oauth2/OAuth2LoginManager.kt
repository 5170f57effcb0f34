/*
 * Keeps the OAuth2 access, ID and refresh tokens in three encrypted preference files and their
 * expiry time in a plain preference file. login() runs an OAuth2LoginSession and stores what it
 * returns. accessToken() and idToken() refresh through a new session when a token is near expiry.
 * Every successful login, every refresh that changes a token, and every logout emits a fresh
 * snapshot of all three tokens on credentialsDidChangeFlow. getUserName() reads a claim from one
 * token's JWT payload, using the path in the config and the walker in OAuth2LoginManagerKt.kt.
 */
package fi.selbenix.maggio.library.login.oauth2

import android.content.Context
import fi.selbenix.common.Log
import fi.selbenix.common.coroutines.UrlAsyncFactory
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.common.extensions.editAndApply
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentInterface
import fi.selbenix.common.utils.TemporaryObjectHolder
import fi.selbenix.maggio.library.entitlements.Jwt
import fi.selbenix.maggio.library.io.model.OAuth2Config
import fi.selbenix.maggio.library.standalone.R
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow

class OAuth2LoginManager(
    context: Context,
    private val config: OAuth2Config,
    private val urlFactory: UrlAsyncFactory,
    private val privacyPolicyConsent: PrivacyPolicyConsentInterface?,
    private val scope: CoroutineScope
) {
    /**
     * Has no replay, so only collectors already subscribed when a change is emitted receive it.
     */
    private val credentialsDidChangeMutableFlow = MutableSharedFlow<OAuth2Credentials>()
    val credentialsDidChangeFlow = credentialsDidChangeMutableFlow

    /**
     * Passed to every session this manager creates, for both login and refresh.
     */
    private val scheme = context.getString(R.string.m_login_url_scheme)

    /**
     * Holds the session only while a login is running; refresh() uses its own local session.
     */
    private var session: OAuth2LoginSession? = null

    /**
     * Stores only the expiry time, as epoch milliseconds in string form; the tokens themselves go
     * to the encrypted files below.
     */
    private val sharedPreferences = context.getSharedPreferences(
        "oauth2",
        Context.MODE_PRIVATE
    )

    private val prefsForAccessToken = OAuth2EncryptedAccess<OAuth2TokenType.Access>(
        createEncryptedPrefs(context, "oauth2.access")
    )

    private val prefsForIdToken = OAuth2EncryptedAccess<OAuth2TokenType.Id>(
        createEncryptedPrefs(context, "oauth2.id")
    )

    private val prefsForRefreshToken = OAuth2EncryptedAccess<OAuth2TokenType.Refresh>(
        createEncryptedPrefs(context, "oauth2.refresh")
    )

    /**
     * Clears the tokens but not the stored expiry time and does not emit; callers decide whether
     * to notify.
     */
    private fun deleteData() {
        prefsForAccessToken.delete()
        prefsForIdToken.delete()
        prefsForRefreshToken.delete()
    }

    /**
     * Reads all three stores again at emit time, so the snapshot shows what was just written, and
     * absent tokens appear as null.
     */
    private suspend fun emitChangedCredentials() {
        val credentials = OAuth2Credentials(
            prefsForAccessToken.read(),
            prefsForIdToken.read(),
            prefsForRefreshToken.read()
        )
        credentialsDidChangeMutableFlow.emit(credentials)
    }

    private fun getExpiresIn(): Date? {
        val value = sharedPreferences.getString(KEY_EXPIRATION_TIME, null)
        // A missing key gives null, which accessToken() treats as not expired.
        return value?.toLong()?.let(::Date)
    }

    private fun hasRefreshToken(): Boolean {
        return prefsForRefreshToken.read() != null
    }

    /**
     * Converts a lifetime in seconds to an absolute date, e.g. 3600 becomes now plus 3,600,000 ms;
     * the Long multiply avoids Int overflow.
     */
    private fun makeExpiresIn(expiresIn: Int): Date {
        return Date(System.currentTimeMillis() + expiresIn * 1000L)
    }

    private fun setExpiresIn(value: Date?) {
        sharedPreferences.editAndApply {
            putString(KEY_EXPIRATION_TIME, value?.time?.toString())
        }
    }

    /**
     * Returns the stored token unchanged unless it expires within EXPIRATION_THRESHOLD and a
     * refresh token exists; then it refreshes and rereads the store. Example: expiry 30,000 ms
     * away gives 30,000 < 60,000, so it refreshes.
     */
    suspend fun accessToken(): String? {
        val accessToken = prefsForAccessToken.read() ?: return null
        val expirationTime = getExpiresIn()
        val hasExpired = expirationTime != null && (expirationTime.time - System.currentTimeMillis()) < EXPIRATION_THRESHOLD

        val rawValue =
            if (hasExpired && hasRefreshToken()) {
                refresh()
                prefsForAccessToken.read()?.raw
            } else {
                accessToken.raw
            }

        return rawValue
    }

    /**
     * Unlike accessToken(), never checks expiry or refreshes.
     */
    fun getCurrentAccessToken(): String? {
        return prefsForAccessToken.read()?.raw
    }

    /**
     * Any exception while reading or walking the payload is logged and turned into null. A claim
     * that is not a String also gives null.
     */
    fun getUserName(): String? {
        return try {
            val (token, keyPath) = config.usernameSource ?: return null

            val rawValue = when(token) {
                OAuth2Config.UsernameToken.ACCESS -> prefsForAccessToken.read()
                OAuth2Config.UsernameToken.ID -> prefsForIdToken.read()
            }?.raw ?: return null

            val jwt = Jwt.payload(rawValue) ?: return null

            walkObject(jwt, keyPath)?.let { it as? String }
        } catch (exception: Throwable) {
            Log.error("Error getting username: $exception")
            null
        }
    }

    fun hasAccessToken(): Boolean {
        return prefsForAccessToken.read() != null
    }

    fun hasIdToken(): Boolean {
        return prefsForIdToken.read() != null
    }

    /**
     * Uses the JWT's own exp claim in seconds, multiplied by 1000. A missing or zero exp, or a
     * payload that fails to parse, gives null, not the raw token.
     */
    suspend fun idToken(): String? {
        val idToken = prefsForIdToken.read() ?: return null
        val jwt = Jwt.payload(idToken.raw) ?: return null
        val expirationTimeStamp = jwt.optLong("exp", 0L)
        val expirationTime = expirationTimeStamp.takeIf { it > 0 }?.let { it * 1000 }?.let(::Date) ?: return null
        val hasExpired = (expirationTime.time - Date().time) < EXPIRATION_THRESHOLD

        return if (hasExpired && hasRefreshToken()) {
            refresh()
            prefsForIdToken.read()?.raw
        } else idToken.raw
    }

    /**
     * Tokens are deleted before the launch, so the emitted snapshot has all nulls.
     */
    fun logOut() {
        deleteData()
        scope.launchWithOuterScope {
            emitChangedCredentials()
        }
    }

    /**
     * Registers the session in TemporaryObjectHolder before awaiting its result. A failure at any
     * step is logged and clears the stored tokens.
     */
    fun login(context: Context): Job = scope.launchWithOuterScope {
        try {
            val session = OAuth2LoginSession(
                config,
                scheme,
                urlFactory,
                privacyPolicyConsent
            )
            this@OAuth2LoginManager.session = session

            TemporaryObjectHolder.save("Oauth2Session", session)
            TemporaryObjectHolder.save("Oauth2LoginInProgress", true)

            val response = session.login(context)

            this@OAuth2LoginManager.session = null

            prefsForAccessToken.write(response.accessToken)

            // An absent ID or refresh token leaves any previously stored value in place.
            response.idToken?.let {
                prefsForIdToken.write(it)
            }

            response.refreshToken?.let {
                prefsForRefreshToken.write(it)
            }

            val expirationTime = makeExpiresIn(response.expiresIn)
            setExpiresIn(expirationTime)

            Log.info("Logged in successfully")

            emitChangedCredentials()
        } catch (error: Throwable) {
            Log.error("Error logging in: $error")
            deleteData()
        }
    }

    /**
     * Throws if no refresh token is stored; errors after that are only logged. Each token is
     * written only when its raw value differs, and the flow emits only if at least one did.
     */
    suspend fun refresh() {
        val token = prefsForRefreshToken.read() ?: throw IllegalStateException("No refresh token")
        try {
            val session = OAuth2LoginSession(
                config,
                scheme,
                urlFactory,
                privacyPolicyConsent
            )
            val response = session.refresh(token)
            var didChangeCredentials = false

            response.accessToken?.also { accessToken ->
                val prevValue = prefsForAccessToken.read()

                if (prevValue?.raw != accessToken.raw) {
                    prefsForAccessToken.write(accessToken)
                    didChangeCredentials = true
                }
            }

            response.idToken?.also { idToken ->
                val prevValue = prefsForIdToken.read()

                if (prevValue?.raw != idToken.raw) {
                    prefsForIdToken.write(idToken)
                    didChangeCredentials = true
                }
            }

            response.refreshToken?.also { refreshToken ->
                val prevValue = prefsForRefreshToken.read()

                if (prevValue?.raw != refreshToken.raw) {
                    prefsForRefreshToken.write(refreshToken)
                    didChangeCredentials = true
                }
            }

            // Expiry is updated only when the response carries it; otherwise the old date stays.
            response.expiresIn?.let { expiresIn ->
                setExpiresIn(makeExpiresIn(expiresIn.toInt()))
            }

            if (didChangeCredentials) {
                emitChangedCredentials()
            }
        } catch (error: Throwable) {
            Log.error("Error refreshing OAuth2 tokens: $error")
        }
    }
}
