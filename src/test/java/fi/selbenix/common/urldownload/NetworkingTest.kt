/*
 * Tests URLDownloadQueue and AppConfigUpdater against the stub backend under Robolectric.
 * AppConfigUpdater fetches the appconfig and its asset pack, then sends the stored ETag on the
 * next request. The other tests cover resuming a cut file download with a Range request, and
 * ending a slow call with a timeout. The run extension wires a download to the test's wait loop.
 */
package fi.selbenix.common.urldownload

import android.os.Looper
import fi.selbenix.common.coroutines.UrlAsyncFactory
import fi.selbenix.common.networking.AppdataNetworkingImpl
import fi.selbenix.common.richiefetch.Fetch
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.assetpacks.AssetPackDownloader
import fi.selbenix.maggio.library.assetpacks.AssetPackSource
import fi.selbenix.maggio.library.service.AppConfigUpdater
import fi.selbenix.maggio.library.service.AppConfigUpdater.Result
import fi.selbenix.test.pumpUntil
import fi.selbenix.test.startBackend
import java.io.File
import java.net.URL
import java.time.Duration
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.server.StubServer

/** The URL download queue over Cronet, and the app's appconfig and asset-pack download on it. */
@RunWith(RobolectricTestRunner::class)
class NetworkingTest {
    /**
     * A new backend for each test instance, stopped after each test, so its recorded requests and
     * faults belong to one test.
     */
    private val server = startBackend()
    private val context = RuntimeEnvironment.getApplication()

    @After fun tearDown() = server.stop()

    /**
     * Sets the listener before queueing so completion can't be missed. whileRunning runs after
     * queueing and before the wait, so a test can move time while the download is in flight. The
     * result is the success flag and exception from onCompletion.
     */
    private fun URLDownloadQueue.run(download: URLDownload, whileRunning: () -> Unit = {}): Pair<Boolean, Exception?> {
        var result: Pair<Boolean, Exception?>? = null
        download.listener = object : URLDownload.Listener() {
            override fun onCompletion(download: URLDownload, success: Boolean, exception: Exception?) {
                result = success to exception
            }
        }
        queueDownload(download)
        whileRunning()
        pumpUntil { result != null }
        return result!!
    }

    /** As LibraryApplication joins them: the appconfig with its ETag, and the asset pack it names. */
    @Test fun appConfigUpdaterDownloadsConfigAndAssetPackThenSendsEtag() {
        val userProfile = UserProfile.newInstance(context)
        val networking = AppdataNetworkingImpl(context)
        val source = AssetPackSource()
        val fetch = Fetch(context.filesDir, File(context.filesDir, "fetch-temp"), networking)
        val updater = AppConfigUpdater(context, "test.app", userProfile, "https://data.richie.app/config/v1",
            UrlAsyncFactory(networking), AssetPackDownloader(context, fetch, source))
        // Runs the suspending update on MainScope and pumps until it completes, so getCompleted
        // returns the result.
        fun update(): Result {
            val deferred = MainScope().async { updater.updateAppConfigAndAssetPack() }
            pumpUntil { deferred.isCompleted }
            return deferred.getCompleted()
        }

        // The first update gets 200, stores the ETag and unpacks the asset pack that the config
        // names.
        assertEquals(Result.Updated(200), update())
        assertNotNull(userProfile.appConfigETag)
        assertTrue(File(source.assetPack!!.assetsDir, "pack.json").isFile)
        // The second update sends the stored ETag as If-None-Match and gets 304.
        assertEquals(Result.NotUpdated(304), update())
        assertEquals(userProfile.appConfigETag, server.received.last { it.path == "/config/v1" }.headers["if-none-match"])

        server.fault("/config/v1", status = 500)
        assertEquals(Result.Failed(500), update())
        // On a 500 failure the appconfig stored earlier is kept.
        assertNotNull(userProfile.appConfig)
    }

    /** A file download cut in the middle goes on with a Range request and ends with the whole file. */
    @Test fun fileDownloadResumesAfterBrokenTransfer() {
        // Filled with a byte pattern, so a resumed part written at the wrong offset would differ
        // from the source.
        val source = File(context.cacheDir, "source.bin").apply { writeBytes(ByteArray(300_000) { (it % 251).toByte() }) }
        server.route("GET", "/test/big.bin") { StubServer.serveFile(it, source) }
        // The first transfer breaks after 100_000 bytes, which makes the queue send a second
        // request with a Range header.
        server.fault("/test/big.bin", cutAfterBytes = 100_000)
        val queue = URLDownloadQueue("test", context)
        val target = File(context.cacheDir, "big.bin")
        val download = queue.getUrlDownloadFactory().downloadToFile(URL("https://data.richie.app/test/big.bin"), target)!!
        val (ok, error) = queue.run(download)
        assertTrue("$error", ok)
        // The last answer is 206 Partial Content, from the resumed request.
        assertEquals(206, download.httpStatusCode)
        assertArrayEquals(source.readBytes(), target.readBytes())
        // Two requests in all: the first with no range, the second "bytes=N-".
        val ranges = server.received.filter { it.path == "/test/big.bin" }.map { it.headers["range"] }
        assertEquals(2, ranges.size)
        val from = Regex("bytes=(\\d+)-").find(ranges[1]!!)!!.groupValues[1].toLong()
        // N lies between 1 and the 100_000-byte cut, so the download resumed from data it already
        // had instead of starting over.
        assertTrue("$from", from in 1..100_000)
    }

    /** A server that answers too late ends the download with a TimeoutException. */
    @Test fun slowServerTimesOut() {
        // The backend answers after 3000 ms, far past the 500 callTimeout set below.
        server.fault("/config/v1", delayMs = 3000)
        val queue = URLDownloadQueue("test", context)
        val download = queue.getUrlDownloadFactory().downloadToMemory(URL("https://data.richie.app/config/v1"))
        download.callTimeout = 500
        // With no retries, the first timeout ends the download.
        download.maxRetryCount = 0
        val (ok, error) = queue.run(download) {
            // Waits until the request reaches the backend, then advances the main looper by 600
            // ms, past the 500 callTimeout.
            pumpUntil { server.received.isNotEmpty() }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        }
        assertEquals(false, ok)
        assertTrue("$error", error is TimeoutException)
    }
}
