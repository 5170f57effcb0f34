/*
 * Runs the SDK's books entry point and the miniplayer controller under Robolectric, against a stub
 * backend created for each test instance and stopped after each test. The first test calls books
 * before the SDK is started, then after start, then after a token provider with entitlements is
 * swapped in. At that last step it checks that a new library value arrives with files for a book
 * that had none, and that the access request carried the token. The second test inflates the
 * miniplayer layout and drives it with playback states. The NoToken and jwt helpers supply the two
 * token situations.
 */
package fi.selbenix.booklibraryui

import android.Manifest
import android.app.Application
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import com.google.gson.Gson
import fi.selbenix.Richie
import fi.selbenix.booklibraryui.databinding.BooklibraryuiMiniplayerBinding
import fi.selbenix.common.coroutines.UrlAsyncFactory
import fi.selbenix.common.networking.AppdataNetworkingImpl
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.maggio.library.books.BooksTokenProvider
import fi.selbenix.maggio.library.entitlements.*
import fi.selbenix.test.pumpUntil
import fi.selbenix.test.startBackend
import java.util.Base64
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Richie.books as the app calls it, and the miniplayer. */
@RunWith(RobolectricTestRunner::class)
class BooksTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own backend, which tearDown
     * stops.
     */
    private val server = startBackend()
    private val app = RuntimeEnvironment.getApplication()

    @After fun tearDown() = server.stop()

    /**
     * Reports no token and completes with null at once, so the library loads without entitlements
     * and winter-kitchen comes back without files.
     */
    private object NoToken : TokenProvider {
        override val hasToken get() = false
        override fun token(reason: TokenProvider.RequestReason, trigger: TokenProvider.TokenRequestTrigger, completion: (String?) -> Unit) = completion(null)
    }

    /**
     * Builds an unsigned token: the base64url header and payload without padding, joined by dots,
     * with a fixed last segment. For example, jwt("books/premium") carries entitlements
     * ["books/premium"]. Equal arguments give the same string, which lets the header check below
     * compare against a fresh call.
     */
    private fun jwt(vararg entitlements: String): String {
        val enc = Base64.getUrlEncoder().withoutPadding()
        val payload = """{"sub":"u1","entitlements":[${entitlements.joinToString(",") { "\"$it\"" }}]}"""
        return enc.encodeToString("{\"alg\":\"none\"}".toByteArray()) + "." + enc.encodeToString(payload.toByteArray()) + ".x"
    }

    /** The SDK is started by the test itself: a plain Application, and a sandbox of its own (instrumentedPackages) where Richie was never started. */
    @Config(application = Application::class, instrumentedPackages = ["fi.selbenix.booklibraryui"])
    @Test fun booksBeforeAndAfterStartLibraryAndTokenUpdate() {
        // A non-null sentinel, so the assertNull that follows proves the callback ran
        // synchronously with null rather than not running at all.
        var before: Any? = "unset"
        Richie.books(NoToken) { before = it }
        assertNull(before)
        // The suspending overload has nothing to return before start and throws instead.
        assertThrows(IllegalStateException::class.java) { runBlocking { Richie.books(NoToken) } }

        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE)
        Richie.start("fi.selbenix.test", app)
        var controller: BookLibraryController? = null
        Richie.books(NoToken) { controller = it }
        // The controller is delivered asynchronously, so the test pumps until the callback has set
        // it.
        pumpUntil { controller != null }
        controller!!.start()
        var library: BookLibraryController.Library? = null
        // The subscription is kept so it can be disposed at the end.
        val subscription = controller!!.library.subscribe { library = it }
        pumpUntil { library != null }
        // The backend's library has one composition; harbour-tales has files without a token,
        // while winter-kitchen needs an entitlement.
        assertEquals(listOf("featured"), library!!.compositions.map { it.id })
        assertNotNull(library!!.books.first { it.id == "harbour-tales" }.files)
        assertNull(library!!.books.first { it.id == "winter-kitchen" }.files)

        // The app hands over the entitlements token whenever its configuration is applied again.
        val gateway = object : TokenGateway { override var token: String? = jwt("books/premium") }
        val entitlements = EntitlementsProvider(
            EntitlementsEndpoint.create("https://entitlements.selbenix.test/", null), UrlAsyncFactory(AppdataNetworkingImpl(app)), gateway,
            object : PurchasedProductsGateway { override var purchasedProducts: InAppPurchaseDescriptions? = null },
            Gson(), EntitlementsAnalyticsDataStore(app, Gson()), { true }, MainScope(),
        )
        // Kept so the wait below can detect a new emission by identity (!==), not by contents.
        val first = library
        // Swapping the provider reloads the library through the entitlements provider, whose
        // gateway holds the books/premium token.
        controller!!.updateTokenProvider(BooksTokenProvider(entitlements))
        pumpUntil { library !== first }
        assertEquals(2, library!!.books.first { it.id == "winter-kitchen" }.files!!.size)
        // The access request for the gated book is sent with the gateway's token as a bearer
        // authorization header.
        assertEquals("Bearer " + jwt("books/premium"), server.received.last { it.path == "/books/access/winter-kitchen" }.headers["authorization"])
        subscription.dispose()
    }

    @Test fun miniplayerShowsPlaybackAndHidesWhenIdle() {
        // The binding is inflated and attached to a FrameLayout, so binding.root has a parent and
        // can lay out its children.
        val binding = BooklibraryuiMiniplayerBinding.inflate(LayoutInflater.from(app), FrameLayout(app), true)
        val miniplayer = MiniplayerController(binding)
        miniplayer.applyConfiguration(MiniplayerController.Config(MiniplayerController.Config.ProgressBarPosition.BOTTOM))
        // With the BOTTOM position, the progress view becomes the root's last child.
        assertSame(binding.booklibraryuiMiniplayerProgress, binding.root.getChildAt(binding.root.childCount - 1))
        // A non-idle state makes the miniplayer visible and shows the state's first value as the
        // title.
        miniplayer.onPlaybackStateChanged(AudioPlayerGateway.PlaybackState("Tales", true, 5, 10))
        assertEquals(View.VISIBLE, binding.root.visibility)
        assertEquals("Tales", binding.booklibraryuiMiniplayerTitle.text.toString())
        // The IDLE state hides the whole root with GONE.
        miniplayer.onPlaybackStateChanged(AudioPlayerGateway.PlaybackState.IDLE)
        assertEquals(View.GONE, binding.root.visibility)
    }
}
