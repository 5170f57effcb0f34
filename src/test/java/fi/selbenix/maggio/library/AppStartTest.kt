package fi.selbenix.maggio.library

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.startup.InitializationProvider
import com.google.android.material.bottomnavigation.BottomNavigationView
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.LaunchActivity
import fi.selbenix.maggio.library.ui.LibraryActivity
import fi.selbenix.test.pumpUntil
import fi.selbenix.test.startBackend
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog

/** The program's start: the launcher waits for the appconfig and the services, then the library shows its tabs. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own backend, which tearDown
     * stops.
     */
    private val server = startBackend()

    init {
        // Sends the app's log to standard output, so a failing start can be read in the test
        // output.
        ShadowLog.stream = System.out
    }

    @After fun tearDown() = server.stop()

    @Test fun launchOpensLibraryWithItsTabs() {
        // The host starts the manifest's providers; Robolectric leaves that to the test.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "fi.selbenix.maggio.library.standalone.androidx-startup")
        val launch = Robolectric.buildActivity(LaunchActivity::class.java).setup()
        save(launch.get().window.decorView, "launch")
        val app = shadowOf(RuntimeEnvironment.getApplication())
        pumpUntil(60) {
            // Printed on each poll, so a timed-out run shows the state where the start stopped.
            println("state: " + Provider.static.standaloneState.state.value)
            // peekNextStartedActivity leaves the intent queued, so it can still be taken below.
            app.peekNextStartedActivity()?.component?.className == LibraryActivity::class.java.name }
        // nextStartedActivity takes the intent off the queue, so the library gets the launcher's
        // intent with all its extras.
        val library = Robolectric.buildActivity(LibraryActivity::class.java, app.nextStartedActivity).setup()
        // The bar may only be added after setup, so the test waits for it before counting.
        pumpUntil { library.get().findViewById<View>(R.id.m_bottom_navigation_bar) != null }
        val tabs = library.get().findViewById<BottomNavigationView>(R.id.m_bottom_navigation_bar)
        assertEquals(5, tabs.menu.size())
        save(library.get().window.decorView, "library")
        // The device is online, so the e-editions tab fetches and draws its covers.
        Provider.libraryViewController.value!!.showTab("latest")
        // covers() keeps only shown ImageViews with id m_image whose drawable already holds a
        // bitmap, so this waits until a cover is actually drawn.
        pumpUntil(60) { covers(library.get().window.decorView).isNotEmpty() }
    }

    /** The shown e-edition covers under [view] that have their picture. */
    private fun covers(view: View): List<ImageView> =
        if (view is ViewGroup) (0 until view.childCount).flatMap { covers(view.getChildAt(it)) }
        else listOfNotNull((view as? ImageView)?.takeIf { it.id == R.id.m_image && it.isShown && (it.drawable as? BitmapDrawable)?.bitmap != null })

    /** A picture of what the window shows, under target/screens. */
    private fun save(view: View, name: String) {
        // Bitmap.createBitmap throws on a zero size, which a view that was never laid out has; a
        // 1×1 bitmap is made instead.
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // The path is relative to the working directory of the test run.
        File("target/screens").mkdirs()
        // PNG is lossless, so the quality value 100 has no effect.
        File("target/screens/$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
