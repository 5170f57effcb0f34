package fi.selbenix.maggio.library.ui.editions

import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.startup.InitializationProvider
import androidx.viewpager.widget.ViewPager
import fi.selbenix.editions.reader.editions.EditionsReaderActivity
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.LaunchActivity
import fi.selbenix.maggio.library.ui.LibraryActivity
import fi.selbenix.maggio.library.ui.editions.downloads.DownloadedEditionsFragment
import fi.selbenix.test.pumpUntil
import fi.selbenix.test.startBackend
import java.util.UUID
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

/** The library's edition screens reached from the program's start, with editions from the stand-in backend. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EditionScreensTest {
    private val server = startBackend()
    private val app = shadowOf(RuntimeEnvironment.getApplication())
    private val weekend = UUID.fromString("6f1c2a3e-0d4b-4b7a-9a51-3f0e6c1d2b04")

    init { ShadowLog.stream = System.out }

    @After fun tearDown() = server.stop()

    private fun startLibrary(): FragmentActivity {
        Robolectric.setupContentProvider(InitializationProvider::class.java, "fi.selbenix.maggio.library.standalone.androidx-startup")
        Robolectric.buildActivity(LaunchActivity::class.java).setup()
        pumpUntil(60) { app.peekNextStartedActivity()?.component?.className == LibraryActivity::class.java.name }
        return Robolectric.buildActivity(LibraryActivity::class.java, app.nextStartedActivity).setup().get()
    }

    private fun views(view: View?): List<View> =
        if (view == null) emptyList() else listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    /** The shown view whose text is [text]. */
    private fun shownText(activity: FragmentActivity, text: String): View? =
        views(activity.window.decorView).firstOrNull { it is TextView && it.text.toString() == text && it.isShown }

    private fun readerStarted() = pumpUntil(60) { app.peekNextStartedActivity()?.component?.className == EditionsReaderActivity::class.java.name }

    /** The shown tab pager's page. */
    private fun shownPage(activity: FragmentActivity) = views(activity.window.decorView).filterIsInstance<ViewPager>().single { it.isShown }.currentItem

    /** Taps [view], or the nearest view holding it that takes taps. */
    private fun tap(view: View) {
        var v = view
        while (!v.hasOnClickListeners()) v = v.parent as View
        v.performClick()
    }

    /**
     * From the start: a tap on a free edition's cover in the latest editions downloads it and starts the reader;
     * the archive's button opens it from the disk; a product on the springboard shows its archive tab; the
     * downloaded-editions screen deletes the edition. One test, as the SDK keeps the first app of the JVM.
     */
    @Test fun editionScreensFromTheStart() {
        val library = startLibrary()
        val tabs = Provider.libraryViewController.value!!
        tabs.showTab("latest")
        pumpUntil(60) { shownText(library, "Weekend Supplement 17.12.2026") != null }
        tap(shownText(library, "Weekend Supplement 17.12.2026")!!)
        readerStarted()
        val standalone = Provider.editionsStandalone.get()!!
        assertTrue(standalone.editions.downloadedEditionsProvider.isEditionDownloaded(weekend))

        tabs.showTab("archive")
        app.clearNextStartedActivities()
        tap(views(library.window.decorView).single { it.id == R.id.latest_edition_download_read_button && it.isShown })
        readerStarted()
        // Only the latest edition's cover shows (the sections start collapsed), nothing to scroll away: once fetched it is cleared and rebound, so it comes from the disk cache.
        val archive = views(library.window.decorView).single { it.id == R.id.m_recycler_view && it.isShown } as RecyclerView
        val cover = { views(archive).singleOrNull { it.id == R.id.latest_edition_cover && it.isShown } as ImageView? }
        val drawn = { (cover()?.drawable as? BitmapDrawable)?.bitmap?.run { getPixel(width / 2, height / 2) != 0 } == true }
        pumpUntil { drawn() }
        cover()!!.setImageDrawable(null)
        archive.adapter!!.notifyDataSetChanged()
        pumpUntil { drawn() }

        tabs.showTab("springboard")
        standalone.updateFeed()
        pumpUntil(60) { shownText(library, "The Stand-in Daily") != null }
        assertEquals(2, shownPage(library))
        tap((shownText(library, "The Stand-in Daily")!!.parent.parent as ViewGroup).findViewById(R.id.m_image))
        pumpUntil { shownPage(library) == 1 }

        val downloads = DownloadedEditionsFragment()
        library.supportFragmentManager.beginTransaction().add(R.id.m_library_content_view, downloads).commitNow()
        val screen = downloads.requireView()
        val list = screen.findViewById<RecyclerView>(R.id.recycler_view)
        pumpUntil { list.childCount == 1 }
        screen.findViewById<View>(R.id.m_toolbar_delete_items_button).performClick()
        list.getChildAt(0).performClick()
        screen.findViewById<View>(R.id.m_toolbar_delete_items_delete_button).performClick()
        pumpUntil { list.adapter!!.itemCount == 0 }
        assertFalse(standalone.editions.downloadedEditionsProvider.isEditionDownloaded(weekend))
    }
}
