package fi.selbenix.maggio.library.news

import android.app.PendingIntent
import android.content.ComponentName
import android.content.Intent
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.startup.InitializationProvider
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import com.google.android.material.navigation.NavigationBarItemView
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.pumpTime
import fi.selbenix.maggio.library.news.photogallery.PhotoGalleryFragment
import fi.selbenix.maggio.library.news.photogallery.ZoomImageView
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.LaunchActivity
import fi.selbenix.maggio.library.ui.LibraryActivity
import fi.selbenix.maggio.library.ui.LogOutInteractor
import fi.selbenix.maggio.library.ui.NavigationSource
import fi.selbenix.swiper.SwiperView
import fi.selbenix.test.follow
import fi.selbenix.test.pumpUntil
import fi.selbenix.test.startBackend
import java.io.File
import java.nio.file.Files
import java.util.Base64
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

/** The news screens reached from the program's start; each job is a class of its own, so it gets a JVM (and an app start) of its own. */
abstract class NewsScreensBase(ownFeeds: Boolean = false, feedFilter: Boolean = false) {
    /**
     * With [ownFeeds], the stand-in serves a feeds folder of this test's own, which starts without the front feed;
     * with [feedFilter], an appconfig with NewsDataTest's feed filter.
     */
    protected val data: File? = if (feedFilter) dataWithFeedFilter().also { System.setProperty("stub.data", it.path) } else if (!ownFeeds) null else Files.createTempDirectory("news-data").toFile().also { dir ->
        val stubs = File("stubs/data").absoluteFile
        stubs.listFiles()!!.filter { it.name != "news" }.forEach { Files.createSymbolicLink(File(dir, it.name).toPath(), it.toPath()) }
        File(stubs, "news").listFiles()!!.filter { it.name != "feeds" }.forEach { Files.createSymbolicLink(File(dir, "news/${it.name}").also { l -> l.parentFile.mkdirs() }.toPath(), it.toPath()) }
        File(stubs, "news/feeds").copyRecursively(File(dir, "news/feeds"))
        File(dir, "news/feeds/front.json").delete()
        System.setProperty("stub.data", dir.path)
    }
    protected val server = startBackend()
    protected val app = shadowOf(RuntimeEnvironment.getApplication())

    init {
        ShadowLog.stream = System.out
    }

    @After fun tearDown() {
        server.stop()
        // The links go, never what they point at.
        data?.let { System.clearProperty("stub.data"); Files.walk(it.toPath()).sorted(Comparator.reverseOrder()).forEach(Files::delete) }
    }

    protected fun startLibrary(): FragmentActivity {
        Robolectric.setupContentProvider(InitializationProvider::class.java, "fi.selbenix.maggio.library.standalone.androidx-startup")
        Robolectric.buildActivity(LaunchActivity::class.java).setup()
        pumpUntil(60) { app.peekNextStartedActivity()?.component?.className == LibraryActivity::class.java.name }
        return Robolectric.buildActivity(LibraryActivity::class.java, app.nextStartedActivity).setup().get()
    }

    protected fun fragments(activity: FragmentActivity): List<Fragment> {
        fun walk(fs: List<Fragment>): List<Fragment> = fs.flatMap { listOf(it) + walk(it.childFragmentManager.fragments) }
        return walk(activity.supportFragmentManager.fragments)
    }

    protected fun views(view: View?): List<View> =
        if (view == null) emptyList() else listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    protected fun itemViews(root: View?): List<NewsItemView> =
        root?.findViewById<ViewGroup>(R.id.m_n3k_content_view)?.let { c -> (0 until c.childCount).map { c.getChildAt(it) }.filterIsInstance<NewsItemView>() }.orEmpty()

    protected fun shownList(activity: FragmentActivity): News3000Fragment? =
        fragments(activity).filterIsInstance<News3000Fragment>().firstOrNull { itemViews(it.view).isNotEmpty() }

    protected fun readers(activity: FragmentActivity) = fragments(activity).filterIsInstance<NewsArticleFragment>()

    protected fun swiper(reader: NewsArticleFragment?): SwiperView? = views(reader?.view).filterIsInstance<SwiperView>().firstOrNull()

    /** Signs in as [sub] with the link the sign-in page ends at. */
    protected fun signIn(sub: String) {
        val token = "e30." + Base64.getUrlEncoder().withoutPadding().encodeToString("""{"sub":"$sub"}""".toByteArray()) + ".s"
        Robolectric.buildActivity(LaunchActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("selbenix-maggio-login://login?token=$token"))).setup()
    }

    /** A finger put down on [view]'s middle and lifted, as the window gets it. */
    protected fun tap(activity: FragmentActivity, view: View) {
        val at = IntArray(2).also { view.getLocationInWindow(it) }
        val x = at[0] + view.width / 2f
        val y = at[1] + view.height / 2f
        val t = SystemClock.uptimeMillis()
        activity.window.decorView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        activity.window.decorView.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x, y, 0))
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    /** The web view of article [id]'s page in [reader] (its URL names the article). */
    protected fun articleWebView(reader: NewsArticleFragment, id: String): WebView? =
        views(reader.view).filterIsInstance<WebView>().firstOrNull { it.url?.contains("/$id/") == true }

    /** Opens the reader from the front page list by tapping its first article; returns it once the swiper has the feed's articles. */
    protected fun openReaderFromList(activity: FragmentActivity): NewsArticleFragment {
        pumpUntil(60) { shownList(activity) != null }
        tap(activity, itemViews(shownList(activity)!!.view).first())
        pumpUntil(60) { (swiper(readers(activity).firstOrNull())?.pageCount ?: 0) >= 3 }
        return readers(activity).first()
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "xhdpi")
class NewsScreensTest : NewsScreensBase() {
    /** From the start, the front page list shows a view for each article of the feed, under a top bar with the asset pack's images. */
    @Test fun newsScreensFromTheStart() {
        val activity = startLibrary()
        pumpUntil(60) { shownList(activity) != null }
        val list = shownList(activity)!!
        // The front feed has three articles and an ad; each article gets a view.
        assertTrue(itemViews(list.view).size >= 3)
        // The search button's image is the pack's images/search.png; the logo the pack has only as images/AppLogo-48h@2x.png, for this density.
        assertTrue(activity.findViewById<ImageButton>(R.id.m_appbar_search_button).drawable is BitmapDrawable)
        assertTrue(activity.findViewById<ImageView>(R.id.m_app_logo).drawable is BitmapDrawable)
        // An article in view posts its impression beacon once, however often its list tells what is in view.
        fun beacons() = server.received.count { it.path == "/news/beacons/harbour-opens" }
        pumpUntil { beacons() == 1 }
        repeat(3) { list.onPageSelected(list.position) }
        runCatching { pumpUntil(2) { beacons() > 1 } }
        assertEquals(1, beacons())
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class NewsScreensReaderTest : NewsScreensBase() {
    /** An article tapped in the list opens the reader: a swiper of the feed's articles from the tapped one, with Share and Bookmark in its top bar. */
    @Test fun articleReaderFromTheList() {
        val activity = startLibrary()
        val bar = openReaderFromList(activity).requireView()
        pumpUntil(30) { bar.findViewById<View>(R.id.m_appbar_share_button).visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, bar.findViewById<View>(R.id.m_appbar_bookmark_button).visibility)
        // The buttons sit at the bar's end, clear of its centred title.
        fun box(id: Int, root: View = bar) = root.findViewById<View>(id).let { v -> IntArray(2).also { v.getLocationInWindow(it) }.let { Rect(it[0], it[1], it[0] + v.width, it[1] + v.height) } }
        assertEquals(View.VISIBLE, bar.findViewById<View>(R.id.m_appbar_title).visibility)
        assertEquals(box(R.id.top_bar_content_container).right, box(R.id.m_appbar_share_button).right)
        assertTrue(listOf(R.id.m_appbar_bookmark_button, R.id.m_appbar_share_button).none { Rect.intersects(box(R.id.m_appbar_title), box(it)) })
        // Their images are the asset pack's (images/share.png, images/bookmark-off.png), and each has its word.
        mapOf(R.id.m_appbar_share_button to R.string.ui_share_button, R.id.m_appbar_bookmark_button to R.string.ui_bookmark_button).forEach { (id, word) ->
            assertTrue(bar.findViewById<ImageButton>(id).drawable is BitmapDrawable)
            assertEquals(activity.getString(word), bar.findViewById<ImageButton>(id).contentDescription.toString())
        }
        // Bookmark saves the article to the saved-articles list, which needs a signed-in user: the sign-in opens.
        bar.findViewById<View>(R.id.m_appbar_bookmark_button).performClick()
        pumpUntil(30) { app.peekNextStartedActivity()?.dataString?.startsWith("https://data.richie.app/oauth2/authorize") == true }
        // A long section title in this 320-px window is shortened clear of the buttons.
        val title = "Business, trade and the economy"
        Provider.newsArticleOpenerFactory.value!!.newArticleOpener()!!.openArticleId("harbour-opens", null, NavigationSource.SectionFront(title), false, true) {}
        pumpUntil(60) { readers(activity).any { it.view?.findViewById<TextView>(R.id.m_appbar_title)?.text == title && it.requireView().findViewById<View>(R.id.m_appbar_share_button).width > 0 } }
        val long = readers(activity).first { it.view?.findViewById<TextView>(R.id.m_appbar_title)?.text == title }.requireView()
        assertTrue(listOf(R.id.m_appbar_bookmark_button, R.id.m_appbar_share_button).none { Rect.intersects(box(R.id.m_appbar_title, long), box(it, long)) })
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class NewsScreensShareTest : NewsScreensBase() {
    /** Share in the reader sends the chooser intent with the article's link; the app chosen there is reported to analytics. */
    @Test fun shareSendsTheChooser() {
        val activity = startLibrary()
        val bar = openReaderFromList(activity).requireView()
        pumpUntil(30) { bar.findViewById<View>(R.id.m_appbar_share_button).visibility == View.VISIBLE }
        bar.findViewById<View>(R.id.m_appbar_share_button).performClick()
        pumpUntil(30) { app.peekNextStartedActivity()?.action == Intent.ACTION_CHOOSER }
        val chooser = app.nextStartedActivity
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.contains("https://news.example.com/harbour-opens"))
        val chosen = Intent().putExtra(Intent.EXTRA_CHOSEN_COMPONENT, ComponentName("com.example.mail", "com.example.mail.Compose"))
        // The chooser's sender is the app's pending broadcast to its share receiver; the system sends it with the app chosen.
        PendingIntent.getBroadcast(activity, 0, Intent().setClassName(activity, "fi.selbenix.maggio.library.news.analytics.ArticleShareIntentReceiver"), PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE)!!.send(activity, 0, chosen)
        pumpUntil(30) { server.received.any { it.path == "/analytics/events" && String(it.body).contains("\"service\": \"com.example.mail\"") } }
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class NewsScreensOpenByIdTest : NewsScreensBase() {
    private fun readerOf(activity: FragmentActivity, id: String) =
        readers(activity).firstOrNull { it.arguments?.getString("source_article_publisher_id") == id && swiper(it) != null }

    /** An article id as a push or a link gives it: one of a feed opens in the reader with the articles after it; one that no feed holds is downloaded and shown alone. */
    @Test fun articlesOpenedById() {
        val activity = startLibrary()
        pumpUntil(60) { shownList(activity) != null }
        val opener = Provider.newsArticleOpenerFactory.value!!.newArticleOpener()!!
        var shown: Boolean? = null
        opener.openArticleId("harbour-opens", null, NavigationSource.PushNotification(emptyMap()), false, true) { shown = it }
        pumpUntil(60) { shown == true && (swiper(readerOf(activity, "harbour-opens"))?.pageCount ?: 0) >= 3 }
        shown = null
        opener.openArticleId("ferry-timetable", null, NavigationSource.PushNotification(emptyMap()), false, true) { shown = it }
        pumpUntil(60) { shown == true && swiper(readerOf(activity, "ferry-timetable"))?.pageCount == 1 }
        assertTrue(server.received.any { it.path == "/news/articles/ferry-timetable" && "content_hash" !in it.query })
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class NewsScreensSearchTest : NewsScreensBase() {
    /** Search from the top bar lists the articles found; a search that finds nothing shows the empty-result toast. */
    @Test fun searchResultsAndEmptyResult() {
        val activity = startLibrary()
        pumpUntil(60) { shownList(activity) != null && activity.findViewById<View>(R.id.m_appbar_search_button)?.visibility == View.VISIBLE }
        activity.findViewById<View>(R.id.m_appbar_search_button).performClick()
        pumpUntil(30) { fragments(activity).any { it is SearchNewsFragment && it.view != null } }
        val search = fragments(activity).filterIsInstance<SearchNewsFragment>().first()
        val searchView = search.requireView().findViewById<SearchView>(R.id.m_search_news_search_view)
        searchView.setQuery("harbour", true)
        pumpUntil(60) { itemViews(search.view).isNotEmpty() }
        searchView.setQuery("no such words", true)
        pumpUntil(60) { ShadowToast.getTextOfLatestToast() == Provider.static.localeContext.getString(R.string.ui_news_search_empty_result) }
        // With its view destroyed and made again (detached and attached), the screen still lists what a search finds.
        search.parentFragmentManager.beginTransaction().detach(search).commitNow()
        search.parentFragmentManager.beginTransaction().attach(search).commitNow()
        search.requireView().findViewById<SearchView>(R.id.m_search_news_search_view).setQuery("harbour", true)
        pumpUntil(60) { itemViews(search.view).isNotEmpty() }
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class NewsScreensFeedStatesTest : NewsScreensBase(ownFeeds = true) {
    /** A front feed that can't be had shows the failure view, and the start goes on; pulled to refresh, an empty feed shows an empty list, and then the feed its articles. */
    @Test fun failedOrEmptyFeedThenPullToRefresh() {
        val activity = startLibrary()
        pumpUntil(60) { fragments(activity).any { it is News3000Fragment && it.view?.findViewById<View>(R.id.m_news_loading_failed)?.visibility == View.VISIBLE } }
        val list = fragments(activity).filterIsInstance<News3000Fragment>().first { it.view?.findViewById<View>(R.id.m_news_loading_failed)?.visibility == View.VISIBLE }
        // What the refresh layout calls when the list is pulled down.
        val refresh = list.requireView().findViewById<SwipeRefreshLayout>(R.id.m_news_list_refresh_container)
        val pull = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(refresh) as SwipeRefreshLayout.OnRefreshListener
        // An empty feed is a loaded list with nothing in it.
        File(data, "news/feeds/front.json").writeText("""{"section": {"name": "Front page"}, "articles": []}""")
        pull.onRefresh()
        pumpUntil(60) { list.requireView().findViewById<View>(R.id.m_news_loading_failed).visibility == View.GONE }
        assertEquals(View.VISIBLE, list.requireView().findViewById<View>(R.id.m_n3k_content_scroll_view).visibility)
        assertEquals(0, itemViews(list.view).size)
        File("stubs/data/news/feeds/front.json").copyTo(File(data, "news/feeds/front.json"), overwrite = true)
        pull.onRefresh()
        pumpUntil(60) { itemViews(list.view).size >= 3 }
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class NewsScreensMeterTest : NewsScreensBase() {
    private fun overlay(reader: NewsArticleFragment, id: String): WebView? =
        (articleWebView(reader, id)?.parent as? ViewGroup)?.findViewById(R.id.m_paywall_overlay_web_view)

    private fun overlayShows(reader: NewsArticleFragment, id: String, title: String) =
        overlay(reader, id)?.let { shadowOf(it).lastLoadDataWithBaseURL?.data?.contains("<title>$title</title>") } == true

    /** A signed-in reader (the meter wants "news") reads metered articles free from the meter overlay until the week's three are used; the next one gets the paywall overlay. */
    @Test fun meteredArticlesThenPaywallOverlay() {
        val activity = startLibrary()
        signIn("u1")
        pumpUntil(30) { "news" in Provider.async!!.entitlementsProvider!!.currentEntitlements }
        val reader = openReaderFromList(activity)
        val paywall = Provider.async!!.paywall!!
        listOf("harbour-opens", "market-prices", "winter-weather").forEachIndexed { i, id ->
            swiper(reader)!!.setCurrentPageIndex(i, false)
            pumpUntil(30) { overlayShows(reader, id, "Free articles") }
            assertTrue(follow(overlay(reader, id)!!, "rare://ask_permission"))
            // The free article used, the article shows without the overlay.
            pumpUntil(30) { paywall.numberOfUsedFreeArticles == i + 1 && overlay(reader, id) == null }
        }
        Provider.newsArticleOpenerFactory.value!!.newArticleOpener()!!.openArticleId("ferry-timetable", null, NavigationSource.PushNotification(emptyMap()), false, true) {}
        pumpUntil(60) { readers(activity).any { overlayShows(it, "ferry-timetable", "This article is for subscribers") } }
        val overlay = overlay(readers(activity).first { articleWebView(it, "ferry-timetable") != null }, "ferry-timetable")!!
        // Once loaded, the page gets the app's context through its bridge: no free articles left.
        shadowOf(overlay).webViewClient.onPageFinished(overlay, shadowOf(overlay).lastLoadDataWithBaseURL.baseUrl)
        pumpUntil(30) { shadowOf(overlay).lastEvaluatedJavascript?.contains("\"free_articles_left\":0") == true }
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class NewsScreensGalleryTest : NewsScreensBase() {
    private fun gallery(activity: FragmentActivity) = fragments(activity).filterIsInstance<PhotoGalleryFragment>().firstOrNull { it.view != null }

    /** A photo tapped in an article opens the gallery at it, showing the photos; swiped on, it counts the photo; it closes with its button and with a swipe down. */
    @Test fun photoGalleryOpenedSwipedAndClosed() {
        val activity = startLibrary()
        val reader = openReaderFromList(activity)
        swiper(reader)!!.setCurrentPageIndex(1, false)
        pumpUntil(30) { articleWebView(reader, "market-prices") != null }
        val page = articleWebView(reader, "market-prices")!!
        fun open(): View {
            assertTrue(follow(page, page.url + "photo-market.png"))
            pumpUntil(30) { gallery(activity) != null }
            return gallery(activity)!!.requireView()
        }
        var view = open()
        // Each page (both are made, the shown one and the next) shows its photo. Picasso hands its decoded
        // photos on in batches after 200 ms of the clock, on a thread of its own: let the clock move on.
        pumpTime(30) { views(view).filterIsInstance<ZoomImageView>().let { photos -> photos.size == 2 && photos.all { it.drawable != null } } }
        val count = view.findViewById<TextView>(R.id.m_photo_gallery_count_indicator)
        assertEquals("1/2", count.text.toString())
        view.findViewById<ViewPager>(R.id.m_photo_gallery_view_pager).currentItem = 1
        assertEquals("2/2", count.text.toString())
        view.findViewById<View>(R.id.m_photo_gallery_close_button).performClick()
        pumpUntil(30) { gallery(activity) == null }
        // A photo dragged down by half its height dismisses the gallery.
        view = open()
        val photo = views(view).filterIsInstance<ZoomImageView>().first { it.isShown }
        val t = SystemClock.uptimeMillis()
        listOf(MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_MOVE to photo.height / 4f, MotionEvent.ACTION_MOVE to photo.height / 2f, MotionEvent.ACTION_UP to photo.height / 2f)
            .forEachIndexed { i, (action, y) -> photo.dispatchTouchEvent(MotionEvent.obtain(t, t + 20L * i, action, photo.width / 2f, photo.height / 4f + y, 0)) }
        pumpUntil(30) { gallery(activity) == null }
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class NewsScreensVideoTest : NewsScreensBase() {
    /** An article with a video gets an inline video view in the list; its video can't be had, so the view shows its fallback image. */
    @Test fun inlineVideoFallsBackToItsImage() {
        val activity = startLibrary()
        pumpUntil(60) { shownList(activity)?.let { views(it.view).any { v -> v is NewsVideoView } } == true }
        val video = views(shownList(activity)!!.view).filterIsInstance<NewsVideoView>().single()
        // The player's own thread runs on the clock: let it move on.
        pumpTime(60) { video.fallbackImageView.visibility == View.VISIBLE && video.fallbackImageView.drawable != null }
        // When the list's view goes, its players go with it; a new view shows the list again.
        fun players() = Thread.getAllStackTraces().keys.count { it.name == "ExoPlayer:Playback" && it.isAlive }
        assertTrue(players() > 0)
        val list = shownList(activity)!!
        list.parentFragmentManager.beginTransaction().detach(list).commitNow()
        pumpTime(30) { players() == 0 }
        list.parentFragmentManager.beginTransaction().attach(list).commitNow()
        pumpUntil(60) { views(list.view).any { v -> v is NewsVideoView } }
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class NewsScreensFilterTest : NewsScreensBase(feedFilter = true) {
    /** An article the feed filter drops (the front feed's last, winter-weather) is neither in the list nor in the reader's swiper. */
    @Test fun filteredArticleIsNeitherListedNorSwiped() {
        val activity = startLibrary()
        pumpUntil(60) { shownList(activity) != null }
        val titles = views(shownList(activity)!!.view).filterIsInstance<TextView>().map { it.text.toString() }
        assertTrue("Market prices hold steady" in titles && "Winter weather arrives early" !in titles)
        tap(activity, itemViews(shownList(activity)!!.view).first())
        pumpUntil(60) { (swiper(readers(activity).firstOrNull())?.pageCount ?: 0) >= 2 }
        // The article sequence comes in one batch: the list's two articles, nothing after market-prices.
        val reader = readers(activity).first()
        assertEquals(2, swiper(reader)!!.pageCount)
        swiper(reader)!!.setCurrentPageIndex(1, false)
        pumpUntil(30) { articleWebView(reader, "market-prices") != null }
        assertEquals(2, swiper(reader)!!.pageCount)
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class NewsScreensSavedTest : NewsScreensBase() {
    /** The list of the saved-articles tab (in the fourth bottom tab). */
    private fun savedList(activity: FragmentActivity) =
        fragments(activity).filterIsInstance<News3000Fragment>().firstOrNull { f -> generateSequence(f.parentFragment) { it.parentFragment }.any { it.tag == "library-group-3" } }

    private fun toggleBookmark(activity: FragmentActivity, method: String) {
        val bar = readers(activity).first().requireView()
        pumpUntil(30) { bar.findViewById<View>(R.id.m_appbar_bookmark_button).visibility == View.VISIBLE }
        bar.findViewById<View>(R.id.m_appbar_bookmark_button).performClick()
        pumpUntil(30) { server.received.any { it.method == method && it.path == "/lists/v1/saved/harbour-opens" } }
        activity.onBackPressedDispatcher.onBackPressed()
        pumpUntil(30) { readers(activity).isEmpty() }
    }

    /** A signed-in reader's bookmarked article shows in the saved-articles tab; unbookmarked there, it goes. */
    @Test fun bookmarkedArticleInTheSavedTab() {
        val activity = startLibrary()
        signIn("u1")
        pumpUntil(30) { "news" in Provider.async!!.entitlementsProvider!!.currentEntitlements }
        openReaderFromList(activity)
        toggleBookmark(activity, "PUT")
        views(activity.findViewById(R.id.m_bottom_navigation_bar)).filterIsInstance<NavigationBarItemView>()[3].performClick()
        pumpUntil(60) { itemViews(savedList(activity)?.view).size == 1 }
        // Signed out, the tab lists no saved articles; signed in again, the user's.
        LogOutInteractor().logOut(true)
        pumpUntil(60) { itemViews(savedList(activity)?.view).isEmpty() }
        signIn("u1")
        pumpUntil(60) { itemViews(savedList(activity)?.view).size == 1 }
        tap(activity, itemViews(savedList(activity)!!.view).single())
        pumpUntil(30) { readers(activity).isNotEmpty() }
        toggleBookmark(activity, "DELETE")
        pumpUntil(60) { savedList(activity)?.view != null && itemViews(savedList(activity)!!.view).isEmpty() }
    }
}
