/*
 * Tests the services that run beside the screens: asset pack download and cleanup, analytics
 * events posted to the backend, the review prompt's launch count, the in-app update check, the
 * local news merge, and the debug-mode link. Each test gets a fresh backend. launch() builds
 * LaunchActivity and runs the main looper's clock on until LibraryActivity is requested, and
 * library() builds that activity from the returned intent. ProcessLifecycleOwner is bound to this
 * test's application when the class is made and is set back to stopped in tearDown.
 * AnalyticsSessionTest drives the session coordinator with a clock of its own.
 */
package fi.selbenix.maggio.library

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.widget.TextView
import java.time.Duration
import fi.selbenix.common.AlphaBuildSettings
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.maggio.library.analytics.AnalyticsSessionIdCoordinator
import fi.selbenix.maggio.library.analytics.ScreenIdCoordinator
import fi.selbenix.maggio.library.assetpacks.AssetPackDownloader
import fi.selbenix.maggio.library.event.LibraryAnalytics
import fi.selbenix.maggio.library.localnews.LocalNewsFeedInteractor
import fi.selbenix.maggio.library.news.NewsFeed
import fi.selbenix.maggio.library.ui.LaunchActivity
import fi.selbenix.maggio.library.ui.LibraryActivity
import fi.selbenix.test.pumpUntil
import fi.selbenix.test.startBackend
import io.jsonwebtoken.Jwts
import java.io.File
import java.security.KeyPairGenerator
import java.util.Date
import android.app.Application
import android.content.Context
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/** The services around the screens: asset pack, analytics, review prompt, in-app update, local news, debug mode. */
@RunWith(RobolectricTestRunner::class)
class ServicesTest {
    private val server = startBackend()
    /**
     * Runs while the instance is made, before any activity is built, so the app's
     * process-lifecycle observers get this test's application.
     */
    private val app = RuntimeEnvironment.getApplication().also { attachProcessLifecycle(it) }

    @After fun tearDown() {
        // Puts the process lifecycle back in the background, so the next test starts from stopped.
        detachProcessLifecycle()
        server.stop()
    }

    /** Launches the app and returns the intent of the LibraryActivity it opens. */
    private fun launch(intent: Intent = Intent(app, LaunchActivity::class.java)): Intent {
        Robolectric.buildActivity(LaunchActivity::class.java, intent).setup()
        val shadowApp = shadowOf(app)
        // pumpTime, unlike pumpUntil, moves the looper's clock on, so the start's delayed retries
        // run.
        pumpTime { shadowApp.peekNextStartedActivity()?.component?.className == LibraryActivity::class.java.name }
        return shadowApp.nextStartedActivity
    }

    private fun library(intent: Intent): ActivityController<LibraryActivity> =
        Robolectric.buildActivity(LibraryActivity::class.java, intent).setup()

    @Test fun assetPackDownloadedAtStartAndOlderOneCleaned() {
        val root = AssetPackDownloader.assetPackRootFolder(app)
        // An older pack folder and its manifest file are laid in the root before the start; the
        // wait below needs both to be gone.
        val old = File(root, "old-pack-assets").apply { mkdirs(); resolve("pack.json").writeText("{}") }
        val oldManifest = File(root, "old-pack").apply { writeText("{}") }
        launch()
        val provider = Provider.static.assetPackProvider
        pumpUntil { provider.assetPack?.getFile("local-news-merge.js") != null && !old.exists() && !oldManifest.exists() }
        // File.startsWith compares whole path parts, so the pack must lie inside the root folder.
        assertTrue(provider.assetPack!!.assetsDirFile.startsWith(root))
        // The pack's pack.json must equal the backend's stub file, so the pack came from the
        // server.
        assertEquals(File("stubs/data/assetpacks/default/pack.json").readText(), String(provider.assetPack!!.getDataFile("pack.json")!!))
    }

    @Test fun sessionEventsReachTheLoggersOfTheAppconfig() {
        launch()
        // Reads server.received again on each poll and keeps only the bodies of analytics POSTs.
        fun events() = server.received.filter { it.method == "POST" && it.path == "/analytics/events" }.map { String(it.body) }
        pumpUntil { events().any { "Did Launch To Foreground" in it } && events().any { "First launch" in it } }
    }

    @Test fun reviewPromptShownAfterConfiguredLaunchesOnlyOnceInItsPeriod() {
        val intent = launch()
        library(intent)
        // One launch of the three the appconfig asks for.
        assertNull(ShadowDialog.getLatestDialog())
        // Building the library once counted one launch.
        val tracker = Provider.async!!.reviewPromptManager!!.tracker
        assertEquals(1, tracker.appLaunches.size)
        // Two more calls bring the count to the three launches needed, so the next library build
        // shows the prompt.
        repeat(2) { tracker.onAppLaunch() }
        library(intent)
        val prompt = ShadowDialog.getLatestDialog()
        assertTrue(prompt.isShowing)
        assertEquals("Do you like Maggio?", prompt.findViewById<TextView>(androidx.appcompat.R.id.alertTitle).text.toString())
        prompt.dismiss()
        // Thirty days must pass before the next prompt.
        repeat(3) { tracker.onAppLaunch() }
        library(intent)
        // The latest dialog is still the dismissed one, so no second prompt was shown.
        assertEquals(prompt, ShadowDialog.getLatestDialog())
    }

    @Test fun inAppUpdateCheckOnResumeFindsNoUpdateWithoutPlay() {
        val controller = library(launch())
        // Pausing and resuming runs the resume-time update check again.
        controller.pause().resume()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // No started activity and no finishing means no update flow began.
        assertNull(shadowOf(app).nextStartedActivity)
        assertFalse(controller.get().isFinishing)
    }

    @Test fun pickedLocalNewsFeedsAreMergedByTheAssetPackScript() {
        library(launch())
        pumpUntil { Provider.static.assetPackProvider.assetPack?.getFile("local-news-merge.js") != null }
        // The picked feed ids are set before the interactor is made, so update() reads them.
        Provider.static.localNewsFeedIdListManager.ids = listOf("business", "front")
        // single() fails unless exactly one tab group is named "local".
        val group = Provider.static.userProfile.appConfig!!.tabGroups!!.single { it.name == "local" }
        var merged: NewsFeed? = null
        val listener = object : LocalNewsFeedInteractor.LocalNewsFeedInteractorListener {
            override fun onUpdateContent(feed: NewsFeed) { merged = feed }
            override fun onFailUpdatingContent(error: Exception) = throw error
        }
        LocalNewsFeedInteractor(group).apply { addListener(listener) }.update()
        pumpUntil { merged != null }
        assertEquals("My news", merged!!.section?.name)
        // Checks the merged articles and also their order.
        assertEquals(listOf("market-prices", "harbour-opens", "winter-weather"), merged!!.articles!!.map { it.publisherId })
    }

    @Test fun debugModeLinkRefusesTokenNotSignedForTheEmbeddedKey() {
        // A fresh P-256 key pair, which the app cannot know, signs the token.
        val key = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
        val token = Jwts.builder().claim("debug_mode", true).claim("application_id", app.packageName)
            .expiration(Date(System.currentTimeMillis() + 3_600_000)).signWith(key.private).compact()
        Robolectric.buildActivity(LaunchActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("selbenix://set?token=$token"))).setup()
        // The token is stored even though it is refused.
        assertEquals(token, AndroidVersionUtils.legacyPreferences(app).getString("DebugMode.jwt", null))
        // The refusal shows here: alpha mode stays off.
        assertFalse(AlphaBuildSettings.isAlphaBuild)
    }
}

/**
 * The host's part of a process start, which Robolectric leaves out: androidx.startup's provider
 * is not run and statics live on between tests, so ProcessLifecycleOwner is made to follow this
 * test's application, and at the end every activity of the test counts as stopped.
 */
internal fun attachProcessLifecycle(app: Application) {
    // Kotlin gives internal members a module-suffixed JVM name, so the init method is found by
    // that name and called with a null receiver as a static.
    ProcessLifecycleOwner::class.java.getMethod("init\$lifecycle_process_release", Context::class.java).invoke(null, app)
}

internal fun detachProcessLifecycle() {
    val owner = ProcessLifecycleOwner.get()
    // With nothing started, there is no pause or stop to send.
    if (!owner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) return
    // Zeroes the started and resumed counters, so the dispatch methods see no live activity.
    owner.javaClass.declaredFields.filter { it.name.endsWith("Counter") }.forEach { it.isAccessible = true; it.setInt(owner, 0) }
    // Pause comes before stop, so observers get ON_PAUSE and then ON_STOP.
    listOf("dispatchPauseIfNeeded", "dispatchStopIfNeeded").forEach { owner.javaClass.getMethod("$it\$lifecycle_process_release").invoke(owner) }
}

/** Like pumpUntil, but the main looper's clock runs on, so the start's own delays (retries) pass. */
internal fun pumpTime(seconds: Long = 30, done: () -> Boolean) {
    // Wall-clock limit; the default of 30 gives 30,000 ms.
    val end = System.currentTimeMillis() + seconds * 1000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out in state ${Provider.static.standaloneState.state.value}" }
        // Each loop moves the looper's clock 100 ms and runs what is due, so looper time runs
        // ahead of real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        // A short real sleep gives background threads time to move on.
        Thread.sleep(10)
    }
}

@RunWith(RobolectricTestRunner::class)
class AnalyticsSessionTest {
    /** A brief time in the background keeps the session, however long the user was in the app before it; a long one starts a new session. */
    @Test fun sessionIdFollowsTheTimeInTheBackground() {
        var now = 0L
        // The timeout is 30 minutes (1,800,000 ms), and the clock reads the local var now.
        val coordinator = AnalyticsSessionIdCoordinator(timeoutMs = 30 * 60_000L, clock = { now })
        LibraryAnalytics.configure(emptyList(), coordinator, ScreenIdCoordinator())
        LibraryAnalytics.startSession()
        val first = coordinator.sessionId
        // An hour in the foreground before going to the background.
        now += 60 * 60_000L
        LibraryAnalytics.endSession()
        // One minute in the background is under the timeout, so the session id stays the same.
        now += 60_000L
        LibraryAnalytics.resumeSession()
        assertEquals(first, coordinator.sessionId)
        LibraryAnalytics.endSession()
        // 31 minutes is over the 30-minute timeout, so resuming gives a new id.
        now += 31 * 60_000L
        LibraryAnalytics.resumeSession()
        assertNotEquals(first, coordinator.sessionId)
    }
}
