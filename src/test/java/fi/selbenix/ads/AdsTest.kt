/*
 * Runs the ad SDK under Robolectric against a test backend that records each request and can be
 * told to fail a path. Each test starts Richie from scratch, gets its AdManager and drives one
 * area: startup and the ads accessors, ad package loading, slot flights and selector state,
 * analytics upload, the HTTP event logger, the banner provider setup and the consent platform
 * factory. setUp must run before adManager(). tearDown undoes the process-wide state that
 * reflection and foreground() leave behind, so the tests do not depend on their order.
 */
package fi.selbenix.ads

import android.app.Activity
import android.app.Application
import android.content.Context
import android.preference.PreferenceManager
import android.view.*
import android.widget.Button
import androidx.core.view.descendants
import androidx.lifecycle.*
import androidx.viewpager2.widget.ViewPager2
import com.appnexus.opensdk.BannerAdView
import fi.selbenix.Richie
import fi.selbenix.common.ApplicationLifecycle
import fi.selbenix.common.analytics.Event as AppEvent
import fi.selbenix.common.analytics.http.HttpEventLogger
import fi.selbenix.common.appconfig.GsonProvider
import fi.selbenix.common.networking.AppdataNetworkingImpl
import fi.selbenix.common.privacypolicy.*
import fi.selbenix.common.sharedstate.SharedStateStorage
import fi.selbenix.maggio.library.ads.configureBannerAdProviders
import fi.selbenix.maggio.library.io.model.AppConfig
import fi.selbenix.maggio.library.privacypolicy.externalCmp
import fi.selbenix.maggio.library.standalone.R as StandaloneR
import fi.selbenix.test.*
import java.io.File
import java.lang.ref.Reference
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.json.*
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The SDK start and the ad engine against the stand-in ad backend (TEST_RUNNER_SERVER_URL). */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AdsTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own backend, which tearDown
     * stops.
     */
    private val server = startBackend()
    private val app = RuntimeEnvironment.getApplication()
    private val packages = "https://ads.selbenix.test/ads/packages/"
    private val events = "/analytics-upload/v2/events"
    /**
     * The private singleton field of AdManager; setUp clears it and tearDown reads it.
     */
    private val instance = AdManager::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
    /**
     * The lifecycle tracker inside AdManager that tearDown unregisters.
     */
    private val lifecycle = AdManager::class.java.getDeclaredField("mApplicationLifecycle").apply { isAccessible = true }

    /**
     * The property must be set before Richie.start so the SDK sends its requests to the test
     * backend.
     */
    @Before fun setUp() {
        System.setProperty("TEST_RUNNER_SERVER_URL", "https://ads.selbenix.test/")
        // Process singletons: each test starts them anew.
        Richie::class.java.getDeclaredField("factory").apply { isAccessible = true }.set(null, null)
        // With the field cleared, AdManager.getInstance returns the manager started in this test.
        instance.set(null, null)
        // Calls the library-internal init so the process lifecycle owner follows this test's
        // application. foreground() relies on it to move the process to STARTED.
        ProcessLifecycleOwner::class.java.getMethod("init\$lifecycle_process_release", Context::class.java).invoke(null, app)
    }

    /**
     * Activities set up by foreground() are never destroyed. Without zeroing the owner's counters
     * and dispatching pause and stop, the next test would start in the foreground.
     */
    @After fun tearDown() {
        (instance.get(null) as? AdManager)?.let { (lifecycle.get(it) as ApplicationLifecycle).stopListeningForApplicationLifecycleCallbacks() }
        val owner = ProcessLifecycleOwner.get()
        if (owner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            owner.javaClass.declaredFields.filter { it.name.endsWith("Counter") }.forEach { it.isAccessible = true; it.setInt(owner, 0) }
            listOf("dispatchPauseIfNeeded", "dispatchStopIfNeeded").forEach { owner.javaClass.getMethod("$it\$lifecycle_process_release").invoke(owner) }
        }
        server.stop()
    }

    /**
     * Takes an activity through create, start and resume, which puts the process in the
     * foreground. The SDK's foreground work, such as analytics upload and the selector refresh,
     * depends on this.
     */
    private fun foreground() = Robolectric.buildActivity(Activity::class.java).setup()

    /**
     * Starts Richie and waits until the callback form of ads gives the manager.
     */
    private fun adManager(): AdManager {
        Richie.start("fi.selbenix.test", app)
        var manager: AdManager? = null
        Richie.ads { manager = it }
        pumpUntil { manager != null }
        return manager!!
    }

    /**
     * The accepted keys are read through the lambda on every call, so a test can change them after
     * the logger is built.
     */
    private fun consent(iab: String, keys: () -> List<String>) = object : PrivacyPolicyConsentInterface {
        override fun addListener(listener: PrivacyPolicyConsentListener) = Unit
        override fun getIabString() = iab
        override fun getUsString() = ""
        override fun getAcceptedKeys() = keys()
        override fun getAnalyticsPrivacyPolicyConsentString() = ""
        override fun hasPrivacyConsentForKey(key: String) = key in keys()
    }

    /**
     * Checks that ads gives null before start and the same manager afterwards, from each accessor,
     * with the config fetched only once.
     */
    @Test fun adsBeforeStartAreNullThenOneManagerFromTheAppconfig() {
        // The sentinel proves the callback ran synchronously with null; if it never ran, "unset"
        // would fail assertNull.
        var before: Any? = "unset"
        Richie.ads { before = it }
        assertNull(before)
        // The suspend form throws instead of returning null.
        assertThrows(IllegalStateException::class.java) { runBlocking { Richie.ads() } }

        val manager = adManager()
        assertEquals("stand-in-app", manager.applicationIdentifier)
        assertSame(manager, runBlocking { Richie.ads() })
        assertSame(manager, AdManager.getInstance())
        assertEquals(1, server.received.count { it.path.endsWith("/config/v1") })
        // The SDK turns slot ads on: the selector of the app id from the appconfig is fetched.
        pumpUntil { server.received.any { it.path == "/slots/v2/android/stand-in-app/adselector.js" } }
    }

    /**
     * Checks the order of load events, that an unchanged release is not fetched again, that a
     * failed update keeps the old copy, that a missing package fails, and that packages receive
     * the MRAID script.
     */
    @Test fun adPackagesLoadOnceKeepTheOldCopyOnFailureAndGetMraid() {
        foreground()
        val manager = adManager()
        // Waits until slot ads have finished downloading and the manager can copy its MRAID
        // script.
        pumpUntil { !manager.isDownloadingSlotAds && manager.copyMraid("probe", File(app.cacheDir, "probe")) }
        val seen = mutableListOf<String>()
        manager.addPersistentListener(object : AdManager.PersistentListener() {
            override fun onLoadStarted(s: String, f: File) { seen += "started $s" }
            override fun onDownloadStarted(s: String, f: File) { seen += "download $s" }
            override fun onLocalCopyStarted(s: String, f: File) { seen += "copy $s" }
            override fun onLoaded(s: String, f: File) { seen += "loaded $s" }
            override fun onLoadFailed(s: String, f: File) { seen += "failed $s" }
        })
        val outDir = File(app.filesDir, "issue-ads")
        // Clears the events first, so each check sees only this load. It then waits for the given
        // outcome for this id.
        fun load(id: String, release: Long, outcome: String) {
            seen.clear()
            manager.loadAd(id, URL("$packages$id/index.json"), release, outDir)
            pumpUntil { "$outcome $id" in seen }
        }

        load("spring-sale", 7, "loaded")
        // A first load goes started, download, copy, loaded.
        assertEquals(listOf("started", "download", "copy", "loaded").map { "$it spring-sale" }, seen)
        assertTrue(manager.hasLoadedAd("spring-sale", outDir))
        val page2 = File(manager.getAd("spring-sale", outDir)!!.adDir, "page2.png")
        // Checks that the file on disk has the same bytes as the file the backend serves.
        assertArrayEquals(File("stubs/data/ads/packages/spring-sale/page2.png").readBytes(), page2.readBytes())

        // The same release is not fetched again.
        val requests = server.received.size
        load("spring-sale", 7, "loaded")
        // Comparing the pairs checks both that only "loaded" fired and that no request was made.
        assertEquals(listOf("loaded spring-sale") to requests, seen to server.received.size)

        // A newer release that breaks off keeps the loaded copy and leaves no partial one.
        server.fault("/ads/packages/spring-sale/page2.png", status = 500)
        load("spring-sale", 8, "failed")
        assertTrue(manager.hasLoadedAd("spring-sale", outDir) && page2.exists())
        // A failed load leaves no ".loading" folder behind.
        assertFalse(File(outDir, "spring-sale.loading").exists())

        // The backend has no package with this id.
        load("gone", 1, "failed")
        assertNull(manager.getAd("gone", outDir))
        load("harbour-box", 1, "loaded")
        assertEquals(File("stubs/data/ads/mraid.js").readText(), File(outDir, "harbour-box/mraid.js").readText())
        // Only the two loaded packages are listed; the failed "gone" package is not.
        assertEquals(listOf("harbour-box", "spring-sale"), manager.getAdIdentifiers(outDir))
        manager.deleteAd("spring-sale", outDir)
        assertFalse(manager.hasLoadedAd("spring-sale", outDir))
    }

    /**
     * Checks that slot flights follow the selector, that ad views report a showing, or its
     * absence, into the persisted selector state, and that the selector is fetched again with an
     * ETag.
     */
    @Test fun slotFlightsFollowTheSelectorAndViewsReportBack() {
        val manager = adManager()
        var allDownloaded = false
        manager.addSlotListener { allDownloaded = true }
        // The slot listener fires once all slot ads are downloaded.
        pumpUntil { allDownloaded }

        val flight = manager.nextFlightForSlot("top")!!
        assertEquals("spring-sale", flight.ad.identifier)
        // The selector has no ad for this slot.
        assertNull(manager.nextFlightForSlot("footer"))
        // AdView gets a context with an AppCompat theme, which the bare application context does
        // not carry.
        val context = ContextThemeWrapper(app, StandaloneR.style.Theme_AppCompat_Light)
        val view = AdView(context).apply { configure(flight, null) }
        assertTrue(flight.isUsedInAdView)
        // The package's pages are shown in a ViewPager2 with two items.
        assertEquals(2, view.descendants.filterIsInstance<ViewPager2>().single().adapter!!.itemCount)
        // Only didAppear counts as a showing; configure alone does not.
        view.didAppear()
        // The showing reached the selector: spring-sale is at its cap, the article slot falls to harbour-box.
        assertNull(manager.nextFlightForSlot("top"))
        val second = manager.nextFlightForSlot("article")!!
        assertEquals("harbour-box", second.ad.identifier)
        // Configured and disposed without didAppear, so the state file records this flight under
        // "notShown".
        AdView(context).apply { configure(second, null); dispose() }
        assertEquals("spring-sale", manager.getGlobalPersistedParameter("last_shown_ad"))
        val stateFile = File(app.filesDir, "RichieAds-stand-in-app/adselectorstatev2.json")
        // Waits for the write that includes the second flight, because the state file is saved in
        // the background.
        pumpUntil { stateFile.exists() && "harbour-box/article" in stateFile.readText() }
        val state = JSONObject(stateFile.readText())
        assertEquals(1, state.getJSONObject("shown").getInt("spring-sale/top"))
        assertEquals(1, state.getJSONObject("notShown").getInt("harbour-box/article"))

        // Back in the foreground the selector is asked again with the ETag of the stored copy.
        val selector = "/slots/v2/android/stand-in-app/adselector.js"
        val asked = server.received.count { it.path == selector }
        foreground()
        // Coming to the foreground makes the SDK fetch the selector again.
        pumpUntil { server.received.count { it.path == selector } > asked }
        assertNotNull(server.received.last { it.path == selector }.headers["if-none-match"])
    }

    /**
     * Checks that events wait for the foreground, that a failed upload keeps its events for the
     * next upload, that a single user token is used, and that an empty event name is rejected.
     */
    @Test fun adAnalyticsUploadInTheForegroundWithOneTokenAndKeepFailedEvents() {
        val manager = adManager()
        manager.addUsageAnalyticsEvent(JSONArray().put("ad").put("open"), JSONObject().put("n", 1))
        // About 300 ms of main-looper passes in the background, with no upload expected.
        repeat(30) { shadowOf(android.os.Looper.getMainLooper()).idle(); Thread.sleep(10) }
        assertTrue(server.received.none { it.path == events })

        // Makes the first upload fail, so its event has to be kept for the next one.
        server.fault(events, status = 500)
        foreground()
        // The first foreground upload fails with 500.
        pumpUntil { server.received.count { it.path == events } == 1 }
        manager.addErrorAnalyticsEvent(JSONArray().put("ad").put("broken"), JSONObject())
        // The second upload carries the failed usage event as well as the new error event.
        pumpUntil { server.received.count { it.path == events } == 2 }
        val body = JSONObject(String(server.received.last { it.path == events }.body))
        val sent = body.getJSONArray("events")
        // Each name starts with the event's type.
        assertEquals(listOf("""["usage","ad","open"]""", """["error","ad","broken"]"""), List(sent.length()) { sent.getJSONObject(it).getJSONArray("name").toString() })
        assertEquals(1, sent.getJSONObject(0).getJSONObject("parameters").getInt("n"))
        assertEquals("stand-in-app", body.getString("app_id"))
        // Both uploads share one token, which was requested once.
        assertEquals(1, server.received.count { it.path == "/analytics-upload/v1/new-token" })
        var token: String? = null
        manager.getUserToken { token = it }
        pumpUntil { token != null }
        // The token from getUserToken is the one sent with the events.
        assertEquals(body.getString("user_token"), token)
        assertThrows(IllegalArgumentException::class.java) { manager.addAnalyticsEvent("usage", JSONArray(), JSONObject()) }
    }

    /**
     * Checks that HttpEventLogger renders request bodies from templates, holds back requests and
     * attributes the consent does not allow, and stores responses in the shared state.
     */
    @Test fun httpEventLoggerPostsRenderedBodiesAsTheConsentAllows() {
        val appConfig = GsonProvider.defaultGson.fromJson(
            """{"analytics": {"events": {"Article opened": [
                {"method": "POST", "url": "https://data.richie.app/analytics/article", "response_store_key": "last",
                 "body_json": "{\"article\": {{article.id}}, \"user\": {{user}}, \"iab\": {{iab_consent_string}}, \"last\": {{shared_state.last}}}"},
                {"url": "https://data.richie.app/analytics/ads", "body": "seen {{article.id}}", "required_privacy_policy_consent_key": "ads"}]},
              "attributes_requiring_privacy_policy_consent_keys": [{"required_privacy_policy_consent_key": "analytics", "attributes": ["user"]}]}}""",
            AppConfig::class.java,
        )
        var accepted = emptyList<String>()
        val state = SharedStateStorage()
        // The consent lambda builds a new consent each time and reads `accepted` at that moment.
        val logger = HttpEventLogger(appConfig.httpAnalyticsConfiguration, null, AppdataNetworkingImpl(app), "TestAgent/1", { consent("CO-1") { accepted } }, "dev-1", null, state)
        fun posts(path: String) = server.received.filter { it.path == path }
        fun opened() = logger.onEvent(AppEvent.create("Article opened").withAttribute("article", mapOf("id" to "a1")).withAttribute("user", "u-7"))

        // No keys are accepted at first, so the "user" attribute is left out and the request that
        // needs "ads" is not sent.
        opened()
        // Also waits for the stored response, so the next event can render shared_state.last.
        pumpUntil { posts("/analytics/article").size == 1 && state["last"] != null }
        val first = posts("/analytics/article")[0]
        // Template values are inserted as JSON: the article id is quoted, the missing user becomes
        // null, and last is null because the shared state was still empty.
        assertEquals("""{"article":"a1","user":null,"iab":"CO-1","last":null}""", JSONObject(String(first.body)).toString())
        assertEquals("TestAgent/1", first.headers["user-agent"])

        // With both keys accepted, the second event sends the user and the ads request.
        accepted = listOf("analytics", "ads")
        opened()
        pumpUntil { posts("/analytics/article").size == 2 && posts("/analytics/ads").size == 1 }
        val second = JSONObject(String(posts("/analytics/article")[1].body))
        assertEquals("u-7", second.getString("user"))
        // The first response, stored under "last", renders as {}.
        assertEquals("{}", second.getString("last"))
        assertEquals("seen a1", String(posts("/analytics/ads")[0].body))
    }

    /**
     * Checks that the banner provider picks the alternative that fits the ad space, sizes the
     * banner in pixels, and passes the consent to the banner SDK.
     */
    @Test fun appnexusBannerThroughTheAppsProviderSetup() {
        val appConfig = GsonProvider.defaultGson.fromJson("""{"ad_provider_config": {"network": "xandr"}}""", AppConfig::class.java)
        val registry = configureBannerAdProviders(appConfig, consent("CO-iab") { emptyList() })
        registry.updateContext(app, app)
        val adData = """{"member_id": 958, "alternatives": [
            {"inventory_code": "wide", "min_width": 600, "allowed_sizes": [{"width": 728, "height": 90}]},
            {"inventory_code": "phone", "min_width": 300, "max_width": 599, "allowed_sizes": [{"width": 320, "height": 50}, {"width": 640, "height": 100}]}]}"""
        // At width 200 no alternative fits, because the smallest min_width is 300, so no view is
        // created.
        assertNull(registry.createAdView("appnexus", adData, 200, 50))
        // Width 400 picks the "phone" alternative (300..599). Its 640-wide size does not fit, so
        // 320 × 50 is used.
        val container = registry.createAdView("appnexus", adData, 400, 300)!!
        var loaded = false
        container.load { loaded = true }
        pumpUntil { loaded }
        val banner = container.view as BannerAdView
        // The width of 320 is in dp, so it is converted with the display density.
        assertEquals((320 * app.resources.displayMetrics.density).toInt(), banner.layoutParams.width)
        // The consent reaches the vendor SDK (the IAB TCF keys).
        val prefs = PreferenceManager.getDefaultSharedPreferences(app)
        assertEquals("CO-iab", prefs.getString("IABConsent_ConsentString", null))
        assertEquals("1", prefs.getString("IABConsent_SubjectToGDPR", null))
    }

    /**
     * Checks the consent platform factory: an unknown platform or an incomplete config gives null,
     * and a reject closes the dialog and reports to listeners. It also checks that stored
     * categories map to the config's keys, and that categories the config does not know are
     * dropped.
     */
    @Test fun sourcepointConsentThroughTheAppsCmpFactory() {
        val config = """{"accountId": 22, "propertyId": 7, "propertyName": "selbenix.test", "PMId": "pm1", "campaignEnv": "public",
            "consent_categories": {"c2": "ads", "c1": "analytics"}}"""
        val shown = mutableListOf<View>()
        val helper = object : CmpPresentationHelper {
            override fun showView(view: View) { shown += view }
            override fun removeView(view: View) { shown -= view }
        }
        // The factory gives null for a platform it does not support.
        assertNull(externalCmp("onetrust", config, app, helper))
        // A config without the other fields gives null.
        assertNull(externalCmp("sourcepoint", """{"accountId": 22}""", app, helper))
        val cmp = externalCmp("sourcepoint", config, app, helper)!!
        val changes = mutableListOf<String>()
        val listener = object : PrivacyPolicyConsentListener { // held weakly by the CMP
            override fun onPrivacyPolicyChanged(iabString: String, usString: String, acceptedKeys: List<String>) { changes += iabString }
        }
        cmp.addListener(listener)
        var done = false
        cmp.opportuneTimeToDisplayConsentDialog { done = true }
        (shown.single() as ViewGroup).descendants.filterIsInstance<Button>().single { it.text == "Reject all" }.performClick()
        // The click both finishes the dialog and removes its view.
        assertTrue(done && shown.isEmpty())
        assertEquals(listOf("22.7."), changes)
        // Keeps the listener reachable until after the change is checked, so a garbage collection
        // cannot drop it first.
        Reference.reachabilityFence(listener)
        // Lists every key in the config, with 0 for each one not accepted.
        assertEquals("analytics: 0, ads: 0", cmp.analyticsPrivacyPolicyConsentString)

        // A consent stored on the device with categories, one unknown to the config.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putString("sp.gdpr.acceptedCategories", "c2,c9").putString("sp.gdpr.consentString", "CPabc").commit()
        // A new CMP reads the consent stored on the device.
        val stored = externalCmp("sourcepoint", config, app, helper)!!
        assertEquals("CPabc", stored.iabString)
        // c2 maps to "ads", and c9 is not in the config, so it is dropped.
        assertEquals(listOf("ads"), stored.acceptedKeys)
        assertTrue(stored.hasPrivacyConsentForKey("ads") && !stored.hasPrivacyConsentForKey("analytics"))
        assertEquals("analytics: 0, ads: 1", stored.analyticsPrivacyPolicyConsentString)
    }
}
