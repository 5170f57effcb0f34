/*
 * Runs the app's news layer against a stub server serving a copy of the data whose appconfig adds
 * a feed filter that pops the last feed entry. Most tests clear Provider.async, report the app
 * foregrounded and wait for a new async provider, then use the services it holds. Blocking network
 * or cache calls run on a worker thread while the main looper is pumped, so the app's main-thread
 * work keeps going. The tests cover feed filtering with ETag revalidation, the local article
 * server and URL interceptor, caching for offline use, saving articles behind sign-in, and list
 * dates by age.
 */
package fi.selbenix.maggio.library.news

import android.Manifest
import android.net.Uri
import android.webkit.WebResourceRequest
import fi.selbenix.common.ApplicationLifecycle
import fi.selbenix.common.JsonSerialization
import fi.selbenix.common.rx.UrlSingleFactory
import fi.selbenix.maggio.library.AsyncProvider
import fi.selbenix.maggio.library.LibraryApplication
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.bookshelflist.ListAPI
import fi.selbenix.maggio.library.bookshelflist.ListAPICache
import fi.selbenix.maggio.library.bookshelflist.ListAPINetworking
import fi.selbenix.maggio.library.bookshelflist.ListAPIParser
import fi.selbenix.maggio.library.bookshelflist.ListAPIService
import fi.selbenix.maggio.library.news.banner.NewsBannerAd
import fi.selbenix.maggio.library.news.cache.SettingsNewsCache.CachingStatus
import fi.selbenix.maggio.library.news.savedarticles.SavedArticlesService
import fi.selbenix.maggio.library.util.ForegroundToastPoster
import fi.selbenix.stubs.AndroidKeyStoreStandIn
import fi.selbenix.test.pumpUntil
import io.reactivex.disposables.CompositeDisposable
import java.io.File
import java.net.URL
import java.nio.file.Files
import java.time.Duration
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.concurrent.Callable
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import stubs.server.StubServer

/** Drops the feed's last entry (the front feed's winter-weather); run twice, it would drop more. */
private const val FILTER = "function filter(id, feed, ctx) { feed.articles.pop(); return feed; }"

/** The stand-in's data with the feed filter in its appconfig. */
internal fun dataWithFeedFilter(): File {
    // Every top-level data entry except appconfig is linked into a temp dir, so only the appconfig
    // is a real copy that can be edited, and everything else points at the original files.
    val data = File("stubs/data").absoluteFile
    val dir = Files.createTempDirectory("news-data").toFile()
    data.listFiles()!!.filter { it.name != "appconfig" }.forEach { Files.createSymbolicLink(File(dir, it.name).toPath(), it.toPath()) }
    val config = JSONObject(File(data, "appconfig/default.json").readText())
    // The news section's feed_filter_function gets FILTER as its script.
    config.getJSONObject("news").put("feed_filter_function", FILTER)
    File(dir, "appconfig").mkdir()
    File(dir, "appconfig/default.json").writeText(config.toString())
    return dir
}

/** News data as StandaloneApp joins it, against the stand-in backend (its appconfig plus a feed filter). */
@RunWith(RobolectricTestRunner::class)
class NewsDataTest {
    private val app = RuntimeEnvironment.getApplication() as LibraryApplication
    /**
     * Each test instance serves its own temp copy of the data, and tearDown stops the server.
     */
    private val server = StubServer.startDefault(dataWithFeedFilter()).also { it.mapHosts("*") }

    init {
        // Installs AndroidKeyStoreStandIn and grants the network permissions before any test
        // starts app code that needs them.
        AndroidKeyStoreStandIn.install()
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE)
    }

    @After fun tearDown() = server.stop()

    private fun startApp(): AsyncProvider {
        // Clearing Provider.async first means the wait below only passes for the provider made by
        // this start.
        Provider.async = null
        app.onAppToForeground() // what the process lifecycle reports when an activity starts
        pumpUntil(60) { Provider.async != null }
        return Provider.async!!
    }

    /**
     * The size of updates is taken before update(), so the wait only passes on a new callback and
     * the feed returned is this update's. The !! fails if that update delivered null.
     */
    private fun frontFeed(async: AsyncProvider, updates: MutableList<NewsFeed?> = mutableListOf()): NewsFeed {
        val provider = async.newsFeedProviderFactory.getNewsFeedProviderFromTabId("front")!!
        provider.addListener(object : NewsFeedProviderImpl.NewsFeedUpdateListener {
            override fun onNewsFeedUpdated(url: String, feed: NewsFeed?) { updates += feed }
        })
        val before = updates.size
        provider.update()
        pumpUntil { updates.size > before }
        return updates.last()!!
    }

    /** A blocking call off the main thread, while the main looper turns. */
    private fun <T> offMain(block: () -> T): T {
        // get() after isDone returns at once, or rethrows the block's failure wrapped in an
        // ExecutionException.
        val future = Executors.newSingleThreadExecutor().submit(Callable(block))
        pumpUntil { future.isDone }
        return future.get()
    }

    @Test fun feedIsFilteredParsedAndRevalidatedByEtag() {
        val async = startApp()
        val updates = mutableListOf<NewsFeed?>()
        val feed = frontFeed(async, updates)
        // The filter popped the last entry, so two articles remain.
        assertEquals(listOf("harbour-opens", "market-prices"), feed.articles!!.map { it.publisherId })
        // Items interleave ads with articles, with the banner ad second.
        assertEquals("front-ad-1", (feed.items!![1] as NewsBannerAd).id)
        // unchanged on the server: 304 to the stored ETag keeps the parsed feed
        assertSame(feed, frontFeed(async, updates))
        // the stored feed, which the reader's article sequence reads, is the filtered one; restored at a restart, it isn't filtered again
        val stored = File(feed.contentFilePath!!)
        assertEquals(3, JSONObject(stored.readText()).getJSONArray("articles").length())
        // Loads from the stored file through preload(). Since a second filter run would pop
        // another entry, the same two ids show the filter didn't run again.
        val restored = NewsFeedProviderImpl(feed.url, null, null, emptySet(), false, stored, async.newsFeedProviderFactory).apply { preload() }.feed!!
        assertEquals(listOf("harbour-opens", "market-prices"), restored.articles!!.map { it.publisherId })
    }

    @Test fun localServerAndInterceptorServeArticlePageAssetsAndMraid() {
        startApp()
        // Both the local server and the interceptor get this file from their suppliers and serve
        // it as mraid.js.
        val mraid = File(app.cacheDir, "mraid.js").apply { writeText("var mraid = {};") }
        val pool = Executors.newSingleThreadScheduledExecutor()
        // Served work goes to the pool, and the inline Executor runs callbacks on the calling
        // thread.
        val local = NewsArticleHttpServer({ app.cacheDir.path }, { mraid }, pool, Executor { it.run() })
        local.start()
        val base = "http://127.0.0.1:${local.listeningPort}/harbour-opens/_/"
        assertTrue(offMain { URL(base).readText() }.contains("<h1>New harbour opens"))
        // The asset is returned with the same text as in the data's news assets.
        assertEquals(File("stubs/data/news/assets/article.css").readText(), offMain { URL(base + "article.css").readText() })
        // mraid.js comes from the supplied cache file, not from the data.
        assertTrue(offMain { URL(base + "mraid.js").readText() }.contains("var mraid = {};"))
        local.stop()
        // with URL interception on, the interceptor serves the page instead
        Provider.static.userProfile.appConfig!!.isUrlInterceptionEnabled = true
        val interceptor = LocalAssetUrlInterceptor({ app.cacheDir.path }, { mraid }, pool, Executor { it.run() }, Provider.static.localeContext)
        // The !! fails the test if the interceptor declines a URL under the interception prefix.
        val page = offMain { interceptor.interceptRequest(request("${Provider.static.userProfile.urlInterceptionPrefix}/harbour-opens/_/"))!! }
        assertTrue(page.data.reader().readText().contains("<h1>New harbour opens"))
    }

    @Test fun downloadForOfflineReportsProgressAndLeavesArticlesReadable() {
        val async = startApp()
        val settingsCache = async.settingsNewsCache!!
        val progress = mutableListOf<Double>()
        // The Unconfined collector handles each status on the thread that sets it, and only
        // IsCaching values add progress.
        val watch = CoroutineScope(Dispatchers.Unconfined).launch {
            settingsCache.status.collect { (it as? CachingStatus.IsCaching)?.let { status -> progress += status.progress } }
        }
        settingsCache.startCaching()
        // Needs at least one progress value and the status back at Inactive, so the run has both
        // started and finished.
        pumpUntil { progress.isNotEmpty() && settingsCache.status.value == CachingStatus.Inactive }
        watch.cancel()
        assertEquals(1.0, progress.last(), 0.0)
        // Sorting doesn't change the list, so progress never went down; it ends at exactly 1.0.
        assertEquals(progress.sorted(), progress)
        val article = frontFeed(async).articles!!.first()
        // containsArticle suspends, so it runs with runBlocking on a worker thread.
        assertTrue(offMain { runBlocking { Provider.newsCache.get()!!.containsArticle(NewsArticleIdentification(article)) } })
        // without the network and after the memory cache's 10 s, the disk cache answers
        server.stop()
        ShadowSystemClock.advanceBy(Duration.ofSeconds(11))
        // With the server gone and the clock 11 s on, this fetch can only be answered from the
        // disk cache.
        val html = offMain { async.newsNetworking!!.fetchArticleHtml(article.publisherId, article.contentHash) }
        assertTrue((html as NewsNetworkingResult.Ok).content.reader().readText().contains("<h1>New harbour opens"))
    }

    @Test fun savingAndForgettingAnArticleNeedsALogin() {
        var token: String? = null
        val json = JsonSerialization.getDefault()
        val parser = ListAPIParser(json)
        val bag = CompositeDisposable()
        // ListAPI calls the lambda for the token on each request, so assigning token later changes
        // what later requests send.
        val api = ListAPI("https://data.richie.app/lists/v1", json) { token }
        val networking = ListAPINetworking(api, UrlSingleFactory.make(Provider.static.appdataNetworking), parser)
        val saved = SavedArticlesService(
            ListAPIService("saved", 10, networking, parser, ListAPICache(File(app.cacheDir, "saved")), bag),
            ForegroundToastPoster(app, ApplicationLifecycle(app)), bag, Provider.static.localeContext,
        )
        var loginPrompts = 0
        saved.loginRequired.subscribe { loginPrompts++ }
        saved.update() // a read on its own asks for no sign-in; only the save does
        saved.saveArticle("harbour-opens")
        // A save with no token asks for sign-in once, through loginRequired.
        pumpUntil { loginPrompts == 1 }
        val payload = Base64.getUrlEncoder().withoutPadding().encodeToString("""{"sub":"reader-1"}""".toByteArray())
        // The token's payload names a sub; its other two segments are fixed filler.
        token = "eyJhbGciOiJub25lIn0.$payload.x"
        saved.saveArticle("harbour-opens")
        pumpUntil { saved.articles.value == setOf("harbour-opens") }
        saved.forgetArticle("harbour-opens")
        pumpUntil { saved.articles.value == emptySet<String>() }
        // After the token is set, neither the save nor the forget asks for sign-in again.
        assertEquals(1, loginPrompts)
    }

    @Test fun listItemDatesByAge() {
        val locale = Provider.static.localeContext
        val formatter = NewsArticleDateFormatter(DateFormatter(true, locale), locale)
        fun format(date: Calendar?) = formatter.formatDate(NewsArticle(date = date?.time))
        fun pattern(p: String, date: Calendar) = SimpleDateFormat(p, locale.locale).format(date.time)
        val today = Calendar.getInstance().apply { set(Calendar.HOUR_OF_DAY, 9); set(Calendar.MINUTE, 5) }
        // A time earlier today shows only hours and minutes.
        assertEquals("09:05", format(today))
        // midnight counts as a date only, even today
        val newYear = GregorianCalendar(today[Calendar.YEAR], Calendar.JANUARY, 1)
        assertEquals(pattern("d MMM", newYear), format(newYear))
        val old = GregorianCalendar(2020, Calendar.MARCH, 2, 12, 0)
        // A date from an earlier year gets the year as well.
        assertEquals(pattern("d MMM yyyy", old), format(old))
        // A null date formats to an empty string.
        assertEquals("", format(null))
    }

    /**
     * A bare main-frame GET with no headers, which is all the interceptor is given here.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = mapOf<String, String>()
    }
}
