package fi.selbenix.maggio.library.login

import android.content.Intent
import android.net.Uri
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.io.model.OAuth2Config
import fi.selbenix.maggio.library.login.authentication.ExternalUrlLoginHandler
import fi.selbenix.maggio.library.login.oauth2.OAuth2LoginManager
import fi.selbenix.stubs.AndroidKeyStoreStandIn
import fi.selbenix.test.pumpUntil
import fi.selbenix.test.startBackend
import fi.iki.elonen.NanoHTTPD.Response.Status
import fi.iki.elonen.NanoHTTPD.newFixedLengthResponse
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.Base64
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.server.StubServer

/** OAuth2 sign-in (PKCE) with the app's login manager and redirect handler against a sign-in stand-in on the test server. */
@RunWith(RobolectricTestRunner::class)
class LoginTest {
    private val server = startBackend()
    private val app = RuntimeEnvironment.getApplication()
    private val scope = MainScope()
    /** Authorization codes the sign-in stand-in gave out, with the PKCE challenge each was given for. */
    private val codes = mutableMapOf<String, String>()
    private val tokenForms = mutableListOf<Map<String, String>>()

    init {
        AndroidKeyStoreStandIn.install()
        server.route("POST", "/token") { call ->
            val form = String(call.body).split("&").associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
            tokenForms += form
            val answer = when (form["grant_type"]) {
                "authorization_code" -> codes.remove(form["code"])?.takeIf { it == challenge(form["code_verifier"].orEmpty()) }
                    ?.let { JSONObject().put("access_token", "access-1").put("refresh_token", "refresh-1").put("expires_in", 30).put("id_token", idToken("Maija")) }
                "refresh_token" -> if (form["refresh_token"] == "refresh-1") JSONObject().put("access_token", "access-2").put("expires_in", 3600) else null
                else -> null
            } ?: return@route StubServer.text(Status.BAD_REQUEST, """{"error":"invalid_grant"}""")
            newFixedLengthResponse(Status.OK, "application/json", answer.toString())
        }
    }

    @After fun tearDown() = server.stop()

    private fun challenge(verifier: String) =
        Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray()))

    private fun idToken(name: String) = "e30." + Base64.getUrlEncoder().withoutPadding().encodeToString("""{"name":"$name"}""".toByteArray()) + ".s"

    private fun manager() = OAuth2LoginManager(app, OAuth2Config.parse(JSONObject(
        """{"flow":{"type":"pkce"},"authorization_url":"https://login.selbenix.test/authorize","token_url":"https://login.selbenix.test/token",
            "client_id":"maggio","scope":"openid","username":{"token":"id","path":["name"]}}"""
    ))!!, Provider.static.urlAsyncFactory, null, scope)

    /** Starts the login, and answers as the user at the sign-in page would: the redirect the browser opens in the app. */
    private fun signIn(manager: OAuth2LoginManager): Uri {
        manager.login(app)
        pumpUntil { shadowOf(app).peekNextStartedActivity() != null }
        val page = shadowOf(app).nextStartedActivity.data!!
        assertEquals("S256", page.getQueryParameter("code_challenge_method"))
        val code = "code-" + codes.size
        codes[code] = page.getQueryParameter("code_challenge")!!
        return Uri.parse(page.getQueryParameter("redirect_uri")).buildUpon()
            .appendQueryParameter("code", code).appendQueryParameter("state", page.getQueryParameter("state")).build()
    }

    @Test fun oauth2LoginRefreshAndLogout() {
        val manager = manager()
        var processed = false
        val redirect = signIn(manager)
        assertTrue(ExternalUrlLoginHandler(Provider.static.userProfile) { processed = it }.checkLoginIntent(Intent(Intent.ACTION_VIEW, redirect)))
        pumpUntil { manager.hasAccessToken() }
        assertTrue(processed)
        assertEquals("access-1", manager.getCurrentAccessToken())
        assertEquals("Maija", manager.getUserName())
        // Tokens are kept encrypted, not as plain text in the preferences file.
        assertFalse(app.getSharedPreferences("oauth2.access", 0).all.values.any { it.toString().contains("access-1") })

        // The token expires within the threshold, so reading it refreshes it once.
        val token = scope.async { manager.accessToken() }
        pumpUntil { token.isCompleted }
        assertEquals("access-2", token.getCompleted())
        assertEquals(listOf("authorization_code", "refresh_token"), tokenForms.map { it["grant_type"] })
        val again = scope.async { manager.accessToken() }
        pumpUntil { again.isCompleted }
        assertEquals("access-2", again.getCompleted())
        assertEquals(2, tokenForms.size)

        manager.logOut()
        assertFalse(manager.hasAccessToken())
        assertNull(manager.getUserName())
    }

    @Test fun loginWithForeignStateIsRefusedAndWipesTokens() {
        val manager = manager()
        val handler = ExternalUrlLoginHandler(Provider.static.userProfile) {}
        handler.checkLoginIntent(Intent(Intent.ACTION_VIEW, signIn(manager)))
        pumpUntil { manager.hasAccessToken() }
        val login = manager.login(app)
        // A redirect whose state is not the session's own (e.g. forged) gives no code exchange.
        pumpUntil { shadowOf(app).peekNextStartedActivity() != null }
        val page = shadowOf(app).nextStartedActivity.data!!
        codes["forged"] = page.getQueryParameter("code_challenge")!!
        handler.checkLoginIntent(Intent(Intent.ACTION_VIEW, Uri.parse(page.getQueryParameter("redirect_uri") + "?code=forged&state=other")))
        pumpUntil { login.isCompleted }
        assertEquals(1, tokenForms.size)
        assertFalse(manager.hasAccessToken())
    }

    @Test fun loginStateFollowsTheEntitlementsToken() {
        fun jwt(vararg entitlements: String) = "e30." + Base64.getUrlEncoder().withoutPadding()
            .encodeToString(JSONObject().put("sub", "u").put("entitlements", org.json.JSONArray(entitlements.toList())).toString().toByteArray()) + ".s"
        val tokens = MutableSharedFlow<String?>()
        val provider = LoginStateProvider(null, tokens, { null }, { null }, scope)
        val states = mutableListOf<LoginStateProvider.LoginState>()
        provider.loginState.subscribe { states += it }
        pumpUntil { tokens.subscriptionCount.value > 0 }
        // The same entitlements twice are no change.
        for (token in listOf(jwt(), jwt("news"), jwt("news"), null)) {
            scope.launch { tokens.emit(token) }
            shadowOf(android.os.Looper.getMainLooper()).idle()
        }
        assertEquals(listOf("LOGGED_IN", "ENTITLEMENTS_CHANGED", "LOGGED_OUT"), states.map { it.name })
        assertFalse(provider.isUserLoggedIn())
    }
}
