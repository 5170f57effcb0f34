package fi.selbenix.editions.reader

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.editions.Edition
import fi.selbenix.editions.EditionsTest.Companion.DAILY
import fi.selbenix.editions.EditionsTest.Companion.await
import fi.selbenix.editions.EditionsTest.Companion.jwt
import fi.selbenix.editions.EditionsTest.Companion.startEditions
import fi.selbenix.editions.reader.editions.EditionsReaderActivity
import fi.selbenix.editions.reader.editions.ReadingProgressStore
import fi.selbenix.maggio.library.editions.EditionsStandalone
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.editions.downloads.DownloadedEditionsFragment
import fi.selbenix.test.pumpUntil
import fi.selbenix.editions.EditionsTest.Companion.backend
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog

/** The reader and the library's downloaded-editions screen, on an edition downloaded from the stand-in backend. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ReaderTest {
    private val server = backend()
    private val app = shadowOf(RuntimeEnvironment.getApplication())

    init { ShadowLog.stream = System.out }

    @After fun tearDown() = server.stop()

    /** Taps the edition as the library does; it downloads and the reader intent is started. */
    private fun tapOpen(standalone: EditionsStandalone, edition: Edition, page: Int): Intent {
        standalone.editionTapHandler.handleTap(edition, page)
        pumpUntil { app.peekNextStartedActivity() != null }
        return app.nextStartedActivity
    }

    /** Lets time pass on the main looper so that Compose draws its frames. */
    private fun frames(count: Int = 30) = repeat(count) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)) }

    private fun colours(view: View): Int {
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        return (0 until bitmap.height step 8).flatMap { y -> (0 until bitmap.width step 8).map { x -> bitmap.getPixel(x, y) } }.toSet().size
    }

    @Test fun readerShowsThePageAndClosesWhenTheSdkSaysSo() {
        val standalone = startEditions { jwt("stand-in/daily") }
        val edition = await<Edition?> { standalone.editions.editionProvider.edition(DAILY, it) }!!
        val intent = tapOpen(standalone, edition, 3)
        val reader = Robolectric.buildActivity(EditionsReaderActivity::class.java, intent).setup()
        val content = reader.get().findViewById<android.view.ViewGroup>(android.R.id.content)
        pumpUntil { content.childCount > 0 }
        frames()
        assertFalse(reader.get().isFinishing)
        assertTrue(colours(content) > 1)
        // opened at page 3 (index 2); the reader keeps that as the page it shows
        assertEquals(2, ReadingProgressStore(reader.get()).currentPageIndex(DAILY))

        standalone.editions.closeEditionReader()
        pumpUntil { reader.get().isFinishing }
    }

    @Test fun downloadedEditionsScreenShowsAndDeletesAnEdition() {
        val standalone = startEditions { jwt("stand-in/daily") }
        val edition = await<Edition?> { standalone.editions.editionProvider.edition(DAILY, it) }!!
        if (!standalone.editions.downloadedEditionsProvider.isEditionDownloaded(DAILY)) tapOpen(standalone, edition, 1)
        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        host.setTheme(R.style.Theme_Maggio_App)
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, DownloadedEditionsFragment()).commitNow()
        val list = host.findViewById<RecyclerView>(R.id.recycler_view)
        pumpUntil { list.childCount == 1 }
        assertEquals(edition.title, list.getChildAt(0).findViewById<android.widget.TextView>(R.id.m_name).text.toString())

        host.findViewById<View>(R.id.m_toolbar_delete_items_button).performClick()
        list.getChildAt(0).performClick()
        host.findViewById<View>(R.id.m_toolbar_delete_items_delete_button).performClick()
        pumpUntil { list.adapter!!.itemCount == 0 }
        assertFalse(standalone.editions.downloadedEditionsProvider.isEditionDownloaded(DAILY))
        assertEquals(View.VISIBLE, host.findViewById<View>(android.R.id.empty).visibility)
    }
}
