/*
 * Drives OAuth2 sign-in with PKCE end to end against a backend started for each test. The login
 * manager opens the sign-in page as an activity, the test fetches that page from the backend
 * without following redirects, and it feeds the 302 Location back through ExternalUrlLoginHandler
 * so the manager exchanges the code at the token endpoint. The forms the backend received are read
 * back to count code exchanges and refreshes. One test pushes raw tokens into LoginStateProvider
 * through a shared flow, and the last one starts the whole app through LaunchActivity and signs in
 * with a login link.
 */
package fi.selbenix.maggio.library.login

import android.content.Intent
import android.net.Uri
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.io.model.OAuth2Config
import fi.selbenix.maggio.library.login.authentication.ExternalUrlLoginHandler
import fi.selbenix.maggio.library.login.oauth2.OAuth2LoginManager
import fi.selbenix.test.pumpUntil
import fi.selbenix.test.startBackend
import java.net.URLDecoder
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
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
import androidx.startup.InitializationProvider
import fi.selbenix.maggio.library.ui.LaunchActivity
import fi.selbenix.maggio.library.ui.LibraryActivity
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** OAuth2 sign-in (PKCE) with the app's login manager and redirect handler against the stand-in's sign-in service, as the served config sets it up. */
@RunWith(RobolectricTestRunner::class)
class LoginTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own backend, which tearDown
     * stops.
     */
    private val server = startBackend()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Coroutines in this scope run on the main dispatcher, so their results only arrive while
     * pumpUntil or an idle call turns the main looper.
     */
    private val scope = MainScope()
    /** The forms the app posted to the sign-in service's token endpoint. */
    private val tokenForms get() = server.received.filter { it.path.endsWith("/oauth2/token") }
        .map { r -> String(r.body).split("&").associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") } }

    @After fun tearDown() = server.stop()

    /**
     * Reads the oauth2 section from the same appconfig file the backend serves, so the manager's
     * endpoints point at the backend; the !! fails the test if parse returns null for that
     * section.
     */
    private fun manager() = OAuth2LoginManager(app, OAuth2Config.parse(
        JSONObject(File("stubs/data/appconfig/default.json").readText()).getJSONObject("oauth2")
    )!!, Provider.static.urlAsyncFactory, null, scope)

    /** The browser at the sign-in page the app opened: the stand-in's redirect back into the app. */
    private fun authorize(page: Uri): Uri {
        // Only the page's path and query are reused, both still encoded, so the request goes to
        // the backend whatever host the page URI names.
        val connection = URL("http://${server.address}${page.encodedPath}?${page.encodedQuery}").openConnection() as HttpURLConnection
        // With redirects off, the 302's Location (the app's redirect URI carrying code and state)
        // is read rather than followed.
        connection.instanceFollowRedirects = false
        assertEquals(302, connection.responseCode)
        return Uri.parse(connection.getHeaderField("Location"))
    }

    /** Starts the login and signs in at the page the app opens. */
    private fun signIn(manager: OAuth2LoginManager): Uri {
        manager.login(app)
        // login() opens the page by starting an activity, which the shadow application queues;
        // nextStartedActivity below also takes it off that queue, so a later login's page is the
        // one peeked next.
        pumpUntil { shadowOf(app).peekNextStartedActivity() != null }
        val page = shadowOf(app).nextStartedActivity.data!!
        // The authorize request must ask for an S256 code challenge.
        assertEquals("S256", page.getQueryParameter("code_challenge_method"))
        return authorize(page)
    }

    @Test fun oauth2LoginRefreshAndLogout() {
        val manager = manager()
        var processed = false
        val redirect = signIn(manager)
        // checkLoginIntent returns true when it takes the intent as a login redirect, and its
        // callback reports into processed.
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
        // Exactly two token requests so far, in order: the code exchange, then the single refresh.
        assertEquals(listOf("authorization_code", "refresh_token"), tokenForms.map { it["grant_type"] })
        val again = scope.async { manager.accessToken() }
        pumpUntil { again.isCompleted }
        assertEquals("access-2", again.getCompleted())
        // The second read returns access-2 with no third form, because the refreshed token is no
        // longer inside the refresh threshold.
        assertEquals(2, tokenForms.size)

        // logOut clears the token and the user name at once, with no pump needed.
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
        val redirect = authorize(page)
        // Reuses the real code and the page's redirect_uri, so the only thing wrong in this
        // redirect is the state.
        handler.checkLoginIntent(Intent(Intent.ACTION_VIEW, Uri.parse(page.getQueryParameter("redirect_uri") + "?code=${redirect.getQueryParameter("code")}&state=other")))
        pumpUntil { login.isCompleted }
        // Only the first sign-in's exchange reached the token endpoint, and the tokens it gave are
        // gone as well.
        assertEquals(1, tokenForms.size)
        assertFalse(manager.hasAccessToken())
    }

    @Test fun loginStateFollowsTheEntitlementsToken() {
        // The token has a fixed first segment, a payload with sub and the given entitlements, and
        // a dummy last segment; only the payload's content matters here.
        fun jwt(vararg entitlements: String) = "e30." + Base64.getUrlEncoder().withoutPadding()
            .encodeToString(JSONObject().put("sub", "u").put("entitlements", org.json.JSONArray(entitlements.toList())).toString().toByteArray()) + ".s"
        // Without replay, emissions are dropped while nobody collects, so the wait below holds off
        // until the provider has subscribed.
        val tokens = MutableSharedFlow<String?>()
        val provider = LoginStateProvider(null, tokens, { null }, { null }, scope)
        val states = mutableListOf<LoginStateProvider.LoginState>()
        provider.loginState.subscribe { states += it }
        pumpUntil { tokens.subscriptionCount.value > 0 }
        // The same entitlements twice are no change.
        for (token in listOf(jwt(), jwt("news"), jwt("news"), null)) {
            // Each token is emitted and the looper idled before the next one, so the provider
            // handles one token at a time. Trace: no entitlements gives LOGGED_IN, "news" gives
            // ENTITLEMENTS_CHANGED, the repeated "news" gives nothing, and null gives LOGGED_OUT.
            scope.launch { tokens.emit(token) }
            shadowOf(android.os.Looper.getMainLooper()).idle()
        }
        assertEquals(listOf("LOGGED_IN", "ENTITLEMENTS_CHANGED", "LOGGED_OUT"), states.map { it.name })
        assertFalse(provider.isUserLoggedIn())
    }

    @Test fun tokenUrlLoginLinkSignsInAndRefreshesEntitlements() {
        // Runs the app's androidx startup initializers as a process start would, before the first
        // activity.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "fi.selbenix.maggio.library.standalone.androidx-startup")
        Robolectric.buildActivity(LaunchActivity::class.java).setup()
        // LaunchActivity starts LibraryActivity once the app is ready; clearing the queue
        // afterwards keeps that start out of later checks.
        pumpUntil(60) { shadowOf(app).peekNextStartedActivity()?.component?.className == LibraryActivity::class.java.name }
        shadowOf(app).clearNextStartedActivities()
        // The sign-in page sends the browser back to the app with the user's token and name.
        val token = "e30." + Base64.getUrlEncoder().withoutPadding().encodeToString("""{"sub":"u1"}""".toByteArray()) + ".s"
        val link = Uri.parse("selbenix-maggio-login://login?token=$token&displayname=Anna")
        Robolectric.buildActivity(LaunchActivity::class.java, Intent(Intent.ACTION_VIEW, link)).setup()
        val entitlements = Provider.async!!.entitlementsProvider!!
        pumpUntil { "news" in entitlements.currentEntitlements }
        // The entitlements request made after the link carries the link's token as a Bearer
        // authorization header.
        assertEquals("Bearer $token", server.received.last { it.path.endsWith("/entitlements") }.headers["authorization"])
        assertEquals("Anna", Provider.static.userProfile.userName)
    }
}
