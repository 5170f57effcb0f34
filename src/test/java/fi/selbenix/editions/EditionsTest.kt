/*
 * Exercises the editions catalogue, cover caching and the download entitlement check of
 * EditionsStandalone under Robolectric, against a local StubServer. Each test instance starts its
 * own server through backend(). startEditions then brings the app to the foreground, waits for
 * Provider to publish the standalone, installs a token provider and completes a first feed update.
 * Callback-style APIs become plain values through await, which pumps the main looper until the
 * callback fires. tearDown cancels the scope and stops the server after every test.
 */
package fi.selbenix.editions

import android.graphics.Bitmap
import fi.selbenix.common.IntSize
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.maggio.library.LibraryApplication
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.editions.EditionDownloadInformation
import fi.selbenix.maggio.library.editions.EditionsStandalone
import fi.selbenix.maggio.library.editions.ErrorResult
import fi.selbenix.test.pumpUntil
import fi.selbenix.test.startBackend
import java.io.File
import java.nio.file.Files
import java.util.Base64
import org.json.JSONObject
import stubs.server.StubServer
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog

/** The e-editions SDK as the app's EditionsStandalone joins it, against the stand-in backend. */
@RunWith(RobolectricTestRunner::class)
class EditionsTest {
    private val server = backend()
    /**
     * Mutable so a test can change it before startEditions; the token provider's lambda reads it
     * on each call, so later changes also take effect.
     */
    private var token: String? = jwt("stand-in/daily")
    /**
     * Coroutines launched here run on the main thread that pumpUntil drives, and tearDown cancels
     * any that are still running.
     */
    private val scope = MainScope()

    init { ShadowLog.stream = System.out }

    @After fun tearDown() { scope.cancel(); server.stop() }

    companion object {
        val DAILY: UUID = UUID.fromString("6f1c2a3e-0d4b-4b7a-9a51-3f0e6c1d2b01")
        val OLD_DAILY: UUID = UUID.fromString("6f1c2a3e-0d4b-4b7a-9a51-3f0e6c1d2b03")

        /** An unsigned JWT with an `entitlements` claim, as the entitlements service hands out. */
        fun jwt(vararg entitlements: String): String {
            // The result has three dot-separated parts: a base64url header {"alg":"none"},
            // base64url claims, and the literal text "sig". Neither encoded part is padded.
            val enc = Base64.getUrlEncoder().withoutPadding()
            // For example, jwt("a","b") gives {"sub":"u1","entitlements":["a","b"]}, and jwt()
            // gives an empty entitlements array.
            val claims = """{"sub":"u1","entitlements":[${entitlements.joinToString(",") { "\"$it\"" }}]}"""
            return enc.encodeToString("""{"alg":"none"}""".toByteArray()) + "." + enc.encodeToString(claims.toByteArray()) + ".sig"
        }

        /** The stand-in backend; its appconfig names a bookmarks service, without which the app leaves editions off. */
        fun backend(): StubServer {
            val data = File("stubs/data").absoluteFile
            val dir = Files.createTempDirectory("editions-data").toFile()
            // Every data entry except appconfig is symlinked into the temp folder, so the source
            // files under stubs/data are never written. listFiles()!! throws if that relative
            // folder is missing from the working directory.
            data.listFiles()!!.filter { it.name != "appconfig" }.forEach { Files.createSymbolicLink(File(dir, it.name).toPath(), it.toPath()) }
            // Only the copy in the temp folder gains the bookmarks entry; the default.json under
            // stubs/data keeps its original contents.
            val config = JSONObject(File(data, "appconfig/default.json").readText()).put("bookmarks", JSONObject().put("url", "https://data.richie.app/bookmarks/v1"))
            File(dir, "appconfig").mkdir()
            File(dir, "appconfig/default.json").writeText(config.toString())
            return startBackend(dir)
        }

        /** Starts the app as the host does and returns its editions, downloading with [token]. */
        fun startEditions(token: () -> String?): EditionsStandalone {
            val app = RuntimeEnvironment.getApplication() as LibraryApplication
            // Cleared so that the wait below only succeeds once this start has published a new
            // value, not one left over from an earlier test.
            Provider.async = null
            app.onAppToForeground()
            pumpUntil(60) { Provider.async != null && Provider.editionsStandalone.get() != null }
            val standalone = Provider.editionsStandalone.get()!!
            standalone.editions.updateTokenProvider(object : TokenProvider {
                override val hasToken get() = token() != null
                override fun token(reason: TokenProvider.RequestReason, trigger: TokenProvider.TokenRequestTrigger, completion: (String?) -> Unit) = completion(token())
            })
            // Pumping until the job completes ensures the catalogue is on disk before any test
            // queries it, and lets the later update in catalogIsUpdatedByDiffAndQueried take the
            // diff path.
            val done = CoroutineScope(Dispatchers.Main).launch { standalone.suspendUpdateFeed() }
            pumpUntil { done.isCompleted }
            return standalone
        }

        fun <T> await(call: ((T) -> Unit) -> Unit): T {
            var result: Result<T>? = null
            // Only the success path is stored. The result stays null until the callback runs,
            // which may happen during the pumping below.
            call { result = Result.success(it) }
            pumpUntil { result != null }
            return result!!.getOrThrow()
        }
    }

    @Test fun catalogIsUpdatedByDiffAndQueried() {
        val standalone = startEditions { token }
        val provider = standalone.editions.editionProvider
        assertEquals("The Stand-in Daily 17.12.2026", await<Edition?> { provider.edition(DAILY, it) }!!.title)

        // With a page size of 2, the three daily editions split into a full first page that
        // reports hasNext and a one-item last page that does not.
        val paginator = provider.editions(listOf("stand-in/daily"), pageSize = 2)
        val first = await<Result<Page>> { paginator.next(it) }.getOrThrow()
        val second = await<Result<Page>> { paginator.next(it) }.getOrThrow()
        assertEquals(listOf(DAILY, UUID.fromString("6f1c2a3e-0d4b-4b7a-9a51-3f0e6c1d2b02")), first.editions.map { it.id })
        assertTrue(first.hasNext)
        assertEquals(listOf(OLD_DAILY), second.editions.map { it.id })
        assertFalse(second.hasNext)

        val counts = await<Map<String, Map<String, Int>>> { provider.editionCounts(null, it) }
        println("COUNTS $counts")
        assertEquals(5, counts.values.sumOf { it.values.sum() })
        val products = await<List<EditionsProduct>> { standalone.editions.editionProductsProvider.products(it) }
        println("PRODUCTS $products")
        assertEquals(2, products.size)

        // a catalog already on the disk is brought up to date by a diff
        val before = server.received.size
        val done = scope.launch { standalone.suspendUpdateFeed() }
        pumpUntil { done.isCompleted }
        println("UPDATE2 " + server.received.drop(before).map { it.path })
        assertTrue(server.received.drop(before).any { it.path.contains("/diff/") })
    }

    /** The second read decodes the cached file, as the app's screens do it under the host (native graphics). */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun coverIsFetchedOnceThenCached() {
        val standalone = startEditions { token }
        val edition = await<Edition?> { standalone.editions.editionProvider.edition(DAILY, it) }!!
        fun cover() = await<Pair<Bitmap?, Throwable?>> { done -> standalone.editions.editionCoverProvider.coverBitmapForEdition(edition, IntSize(300, 400)) { b, t -> done(b to t) } }
        val bitmap = cover().first
        assertNotNull(bitmap)
        assertTrue(bitmap!!.width > 0)
        // The count taken after the first read is the baseline; the second read must not add any
        // cover requests.
        val fetched = server.received.count { it.path.contains("/covers/") || it.path.contains("cover.tar") }
        assertTrue(fetched > 0)
        assertNotNull(cover().first)
        assertEquals(fetched, server.received.count { it.path.contains("/covers/") || it.path.contains("cover.tar") })
    }

    @Test fun unentitledDownloadFailsWithNoEntitlements() {
        // With only the weekend entitlement, opening OLD_DAILY should be refused.
        token = jwt("stand-in/weekend")
        val standalone = startEditions { token }
        val edition = await<Edition?> { standalone.editions.editionProvider.edition(OLD_DAILY, it) }!!
        var failure: ErrorResult? = null
        // UNDISPATCHED starts collecting errorFlow right away, before openEdition runs, so the
        // first error it emits is the one captured.
        scope.launch(start = CoroutineStart.UNDISPATCHED) { failure = standalone.downloadCoordinator.errorFlow.first() }
        standalone.openEdition(edition)
        pumpUntil { failure != null }
        assertEquals(DownloadInfoException.NoEntitlements, failure!!.error)
        assertFalse(standalone.editions.downloadedEditionsProvider.isEditionDownloaded(OLD_DAILY))
    }
}
