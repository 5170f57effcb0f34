/*
 * Tests script-driven and database-backed components under Robolectric. FeedTransformer runs a JS
 * filter function over a feed JSON. SlotAdSelector runs an ad-selector script that reads and
 * writes KeyValueStore globals. The tests also check how script errors reach each caller.
 * CatalogDatabase queries catalog files downloaded from the stub backend, and NewsCache stores
 * data in a file database. The analytics provider, the cleared globals store and selectorJs are
 * shared by the tests that need them.
 */
package fi.selbenix.common.javascript

import fi.selbenix.ads.SlotAdSelector
import fi.selbenix.common.IntSize
import fi.selbenix.common.KeyValueStore
import fi.selbenix.common.NormalClock
import fi.selbenix.common.interfaces.AnalyticsContextProvider
import fi.selbenix.common.sharedstate.SharedStateStorage
import fi.selbenix.editions.internal.provider.CatalogDatabase
import fi.selbenix.maggio.library.news.FeedTransformer
import fi.selbenix.maggio.library.news.NewsArticleIdentification
import fi.selbenix.maggio.library.news.cache.NewsCache
import fi.selbenix.maggio.library.news.cache.NewsCacheDatabase
import fi.selbenix.test.startBackend
import java.io.File
import java.net.URL
import java.util.UUID
import java.util.concurrent.Executor
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ScriptAndDatabaseTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * The filter script reads this map as its context argument, so the output's user field is
     * "u1".
     */
    private val analytics = object : AnalyticsContextProvider {
        override fun analyticsContext(): Map<String, Any?> = mapOf("user" to "u1")
    }
    /**
     * Cleared on each new test instance so globals such as "segment" and "last" from one test
     * don't reach another; the direct executor makes writes finish inline.
     */
    private val globals = KeyValueStore(File(context.filesDir, "globals.json"), Executor { it.run() }, NormalClock()).apply { clear() }

    /**
     * getAd throws for any slot but 'top' and returns the first ad not yet marked shown, with the
     * 'segment' global. didShowAdForSlot marks an ad shown and writes 'last' with 60 as the third
     * argument. getState and setState carry the shown map as JSON. a2 has no byteSize.
     */
    private val selectorJs = """var adSelector = {getInstance: function() {
        var shown = {}, ads = [{id: 'a1', url: 'https://ads.example/a1', byteSize: 10}, {id: 'a2', url: 'https://ads.example/a2'}];
        return {
            getAd: function(p) {
                if (p.slotName != 'top') throw new Error('no slot');
                var ad = ads.filter(function(a) { return !shown[a.id]; })[0];
                return {id: ad.id, segment: window.richieGlobalParams('segment')};
            },
            didShowAdForSlot: function(id, slot) { shown[id] = true; window.setRichieGlobalParams('last', id, 60); },
            getAdList: function() { return ads; },
            getState: function() { return JSON.stringify(shown); },
            setState: function(s) { shown = JSON.parse(s); }
        };
    }};"""

    /** The appconfig's feed filter runs on the feed, with the analytics context and the shared state. */
    @Test fun feedFilterScriptTransformsFeed() {
        val storage = SharedStateStorage()
        // Keeps the items whose keep is true, stores their count in shared state as a string, and
        // returns the section id and user next to them.
        val js = """function filter(id, feed, context) {
            var kept = feed.items.filter(function(item) { return item.keep; });
            sharedState.setString('kept', '' + kept.length);
            return {section: id, user: context.user, items: kept};
        }"""
        // The dropped item's id holds an escaped quote and a newline, so the feed has to reach the
        // script intact as JSON.
        val feed = """{"items": [{"id": "1", "keep": true}, {"id": "2\"\n", "keep": false}, {"id": "3", "keep": true}]}"""
        // "front" is passed to the script as its id argument and comes back as section.
        val out = JSONObject(FeedTransformer(js, analytics, storage).transform(feed, "front"))
        val items = out.getJSONArray("items")
        assertEquals("front", out.getString("section"))
        assertEquals("u1", out.getString("user"))
        assertEquals(listOf("1", "3"), List(items.length()) { items.getJSONObject(it).getString("id") })
        // Shared state holds bytes; the script's string "2" is read back as UTF-8.
        assertEquals("2", storage["kept"]!!.toString(Charsets.UTF_8))
    }

    /** The slot-ad script picks ads, keeps its state and reads and writes the global parameters. */
    @Test fun slotAdSelectorChoosesAdsFromScript() {
        val selector = SlotAdSelector(selectorJs, globals)
        // The 'segment' global is unset here and reaches the result as an empty string.
        assertEquals("""{"id":"a1","segment":""}""", selector.getAd("top"))
        globals.set("segment", "sport")
        // The script marks a1 shown and writes a1 to the 'last' global, which the store then
        // returns.
        selector.adDidDisplay("a1", "top")
        assertEquals("a1", globals.get("last"))
        assertEquals("""{"id":"a2","segment":"sport"}""", selector.getAd("top"))
        // a2 has no byteSize in the script and maps to 0.
        assertEquals(listOf("a1" to 10L, "a2" to 0L), selector.getAdList()!!.map { it.id to it.byteSize })

        // The shown map is captured before release and given to a new selector, which then skips
        // a1 as the old one did.
        val state = selector.getState()!!
        selector.release()
        val restored = SlotAdSelector(selectorJs, globals)
        restored.setState(state)
        assertEquals("""{"id":"a2","segment":"sport"}""", restored.getAd("top"))
        restored.release()
    }

    /** Script errors reach the callers as they expect: an exception, a null result or the feed unchanged. */
    @Test fun scriptErrorsReachCallers() {
        // A script that doesn't parse fails construction with an Exception.
        val broken = runCatching { SlotAdSelector("var adSelector = {", globals) }.exceptionOrNull()
        assertTrue("$broken", broken is Exception)
        val selector = SlotAdSelector(selectorJs, globals)
        // The script throws for 'side', and getAd returns null in that case.
        assertNull(selector.getAd("side"))
        // The selector keeps working after a script error.
        assertEquals("""{"id":"a1","segment":""}""", selector.getAd("top"))
        selector.release()

        val feed = """{"items": []}"""
        // feed.no is undefined, so the filter throws, and transform returns the input feed
        // unchanged.
        val throwing = FeedTransformer("function filter(id, feed) { return feed.no.items; }", analytics, SharedStateStorage())
        assertEquals(feed, throwing.transform(feed, "front"))
    }

    /** The e-editions catalog: a file from the backend attached to an in-memory database and queried. */
    @Test fun catalogDatabaseQueriesAttachedCatalog() {
        // The backend is only needed to fetch the catalog file and is stopped before the database
        // is opened.
        val server = startBackend()
        val dir = File(context.filesDir, "catalogs").apply { mkdirs() }
        // The file is saved as the organization name plus .sqlite3 in the directory passed to
        // CatalogDatabase.
        File(dir, "stand-in.sqlite3").writeBytes(URL("http://${server.address}/catalog/stand-in.sqlite3").readBytes())
        server.stop()
        val catalog = CatalogDatabase(listOf("stand-in"), dir.path, Mutex())
        catalog.open()
        var results: List<Any?> = emptyList()
        // Queries run on a separate thread; join makes results visible to the test thread before
        // close.
        thread {
            val edition = catalog.edition(UUID.fromString("6f1c2a3e-0d4b-4b7a-9a51-3f0e6c1d2b02"))
            results = listOf(edition?.title, edition?.productTag, edition?.description, catalog.editionCounts(null),
                catalog.edition(UUID.randomUUID()))
        }.join()
        catalog.close()
        // editionCounts(null) groups by year and then month: one edition in one month and four in
        // the next, five in all.
        assertEquals(listOf("The Stand-in Daily 16.12.2026", "stand-in/daily", "Snow arrives early.",
            mapOf("2026" to mapOf("11" to 1, "12" to 4)), null), results)
    }

    /** With two organizations of which one has no catalog file, queries read the present one's catalog. */
    @Test fun catalogDatabaseWithAMissingOrganizationQueriesThePresentOne() {
        val server = startBackend()
        val dir = File(context.filesDir, "catalogs").apply { mkdirs() }
        File(dir, "stand-in.sqlite3").writeBytes(URL("http://${server.address}/catalog/stand-in.sqlite3").readBytes())
        server.stop()
        // "absent" has no file in the directory, and open still succeeds.
        val catalog = CatalogDatabase(listOf("stand-in", "absent"), dir.path, Mutex())
        catalog.open()
        var results: List<Any?> = emptyList()
        // Both the edition lookup and products are answered from the organization whose file is
        // present.
        thread { results = listOf(catalog.edition(UUID.fromString("6f1c2a3e-0d4b-4b7a-9a51-3f0e6c1d2b02"))?.title, catalog.products().isNotEmpty()) }.join()
        catalog.close()
        assertEquals(listOf("The Stand-in Daily 16.12.2026", true), results)
    }

    /** The news cache's database file through NewsCache: articles by version, assets, removal of all. */
    @Test fun newsCacheDatabaseKeepsArticlesAndAssets() = runBlocking {
        val file = File(context.filesDir, "news-cache.sqlite3")
        // create() prepares the database file before any read or write.
        val cache = NewsCache(NewsCacheDatabase(NewsCacheDatabase.Location.DatabaseFile(file))).apply { create() }
        val id = NewsArticleIdentification("a1", "h1")
        val image = URL("https://img.example/p.jpg?w=100")
        cache.keepArticleForOffline(id, URL("https://data.richie.app/news/feeds/front"), byteArrayOf(1, 2))
        cache.saveAsset(id, image, "image/jpeg", IntSize(100, 50), byteArrayOf(7))
        assertArrayEquals(byteArrayOf(1, 2), cache.readArticle(id)!!.data)
        // The same article id with a different second value finds nothing, so a stored article is
        // matched by both values.
        assertNull(cache.readArticle(NewsArticleIdentification("a1", "h2")))
        assertEquals(NewsCache.CachedAsset(byteArrayOf(7), "image/jpeg", IntSize(100, 50)), cache.asset(image))
        // A non-empty file shows the data went to disk, not only to memory.
        assertTrue(file.length() > 0)
        // deleteAll removes both the stored articles and the assets.
        cache.deleteAll()
        assertNull(cache.readArticle(id))
        assertNull(cache.asset(image))
    }
}
