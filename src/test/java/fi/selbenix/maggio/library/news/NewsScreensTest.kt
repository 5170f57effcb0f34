package fi.selbenix.maggio.library.news

import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.SearchView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import androidx.startup.InitializationProvider
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.LaunchActivity
import fi.selbenix.maggio.library.ui.LibraryActivity
import fi.selbenix.maggio.library.ui.NavigationSource
import fi.selbenix.test.pumpUntil
import fi.selbenix.test.startBackend
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

/** The news screens reached from the program's start: front page list, article reader, search, opening by id, share. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class NewsScreensTest {
    private val server = startBackend()
    private val app = shadowOf(RuntimeEnvironment.getApplication())

    init {
        ShadowLog.stream = System.out
    }

    @After fun tearDown() = server.stop()

    private fun startLibrary(): FragmentActivity {
        Robolectric.setupContentProvider(InitializationProvider::class.java, "fi.selbenix.maggio.library.standalone.androidx-startup")
        Robolectric.buildActivity(LaunchActivity::class.java).setup()
        pumpUntil(60) { app.peekNextStartedActivity()?.component?.className == LibraryActivity::class.java.name }
        return Robolectric.buildActivity(LibraryActivity::class.java, app.nextStartedActivity).setup().get()
    }

    private fun fragments(activity: FragmentActivity): List<Fragment> {
        fun walk(fs: List<Fragment>): List<Fragment> = fs.flatMap { listOf(it) + walk(it.childFragmentManager.fragments) }
        return walk(activity.supportFragmentManager.fragments)
    }

    private fun views(view: View?): List<View> =
        if (view == null) emptyList() else listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    private fun itemViews(root: View?): List<NewsItemView> =
        root?.findViewById<ViewGroup>(R.id.m_n3k_content_view)?.let { c -> (0 until c.childCount).map { c.getChildAt(it) }.filterIsInstance<NewsItemView>() }.orEmpty()

    private fun shownList(activity: FragmentActivity): News3000Fragment? =
        fragments(activity).filterIsInstance<News3000Fragment>().firstOrNull { itemViews(it.view).isNotEmpty() }

    private fun readers(activity: FragmentActivity) = fragments(activity).filterIsInstance<NewsArticleFragment>()

    /** From the start, the front page list shows a view for each article of the feed. */
    @Test fun newsScreensFromTheStart() {
        val activity = startLibrary()
        pumpUntil(60) { shownList(activity) != null }
        val list = shownList(activity)!!
        // The front feed has three articles and an ad; each article gets a view.
        assertTrue(itemViews(list.view).size >= 3)
    }
}
