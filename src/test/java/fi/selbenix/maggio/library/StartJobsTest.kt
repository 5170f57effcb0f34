package fi.selbenix.maggio.library

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.startup.InitializationProvider
import androidx.viewpager.widget.ViewPager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationBarItemView
import fi.selbenix.common.AlphaBuildSettings
import fi.selbenix.common.StorageOption
import fi.selbenix.maggio.library.localnews.LocalNews3000Fragment
import fi.selbenix.maggio.library.notifications.settingsui.PushNotificationSettingsFragment
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.LaunchActivity
import fi.selbenix.maggio.library.ui.LibraryActivity
import fi.selbenix.maggio.library.ui.LibrarySwiperFragment
import fi.selbenix.maggio.library.ui.PrivacyPolicyFragment
import fi.selbenix.maggio.library.ui.SettingsDevelopmentScreenFragment
import fi.selbenix.maggio.library.ui.SettingsPageFragment
import fi.selbenix.maggio.library.ui.editions.downloads.DownloadedEditionsFragment
import fi.selbenix.test.pumpUntil
import fi.selbenix.test.startBackend
import java.io.File
import java.nio.file.Files
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowLog

/** The start under the host, shared by the classes below; each job is a class of its own, so it gets a JVM of its own. */
abstract class StartJobBase {
    /** The stand-in's data, with an appconfig of this test's own that it may change. */
    protected val data = Files.createTempDirectory("start-data").toFile().also { dir ->
        File("stubs/data").absoluteFile.listFiles()!!.filter { it.name != "appconfig" }
            .forEach { Files.createSymbolicLink(File(dir, it.name).toPath(), it.toPath()) }
        File("stubs/data/appconfig").copyRecursively(File(dir, "appconfig"))
        System.setProperty("stub.data", dir.path)
    }
    protected val server = startBackend()
    protected val app = shadowOf(RuntimeEnvironment.getApplication())

    init {
        ShadowLog.stream = System.out
    }

    @After fun tearDown() {
        server.stop()
        System.clearProperty("stub.data")
        // The links go, never what they point at.
        data.listFiles()!!.forEach { if (Files.isSymbolicLink(it.toPath())) Files.delete(it.toPath()) else it.deleteRecursively() }
        data.delete()
    }

    protected fun launch(intent: Intent? = null): ActivityController<LaunchActivity> {
        // The host starts the manifest's providers; Robolectric leaves that to the test.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "fi.selbenix.maggio.library.standalone.androidx-startup")
        return Robolectric.buildActivity(LaunchActivity::class.java, intent).setup()
    }

    /** Opens what the launcher started and, as the host does once it finished, closes the launcher. */
    protected fun openLibrary(launch: ActivityController<LaunchActivity>): ActivityController<LibraryActivity> {
        pumpUntil(60) { app.peekNextStartedActivity()?.component?.className == LibraryActivity::class.java.name }
        val library = Robolectric.buildActivity(LibraryActivity::class.java, app.nextStartedActivity).setup()
        assertTrue(launch.get().isFinishing)
        launch.pause().stop().destroy()
        pumpUntil { library.get().findViewById<View>(R.id.m_bottom_navigation_bar) != null }
        return library
    }

    protected fun toBackgroundAndBack(library: ActivityController<LibraryActivity>) {
        library.pause().stop()
        // The process lifecycle tells of the stop after a delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        library.start().resume()
    }

    protected fun group(activity: FragmentActivity, index: Int): Fragment? =
        activity.supportFragmentManager.findFragmentByTag("library-group-$index")

    protected fun fragments(activity: FragmentActivity): List<Fragment> {
        fun all(list: List<Fragment>): List<Fragment> = list.flatMap { listOf(it) + all(it.childFragmentManager.fragments) }
        return all(activity.supportFragmentManager.fragments)
    }

    protected fun descendants(view: View): Sequence<View> =
        sequenceOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).asSequence().flatMap { descendants(group.getChildAt(it)) } } ?: emptySequence())

    protected fun withText(root: View, text: String): View? =
        descendants(root).firstOrNull { it is TextView && it.text.toString() == text && it.isShown }
}

/** The appconfig failing: LaunchActivity shows the error code, and the start goes on by itself. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartJobsTest : StartJobBase() {
    @Test fun appconfigFailuresAreShownUntilTheServerAnswers() {
        server.fault("(/.*)?/config/v1", status = 404)
        val error = launch().get().findViewById<TextView>(R.id.launch_activity_connection_error)
        pumpTime { error.isShown && error.text.contains("E101") }
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.ui_launch_error, "E101"), error.text.toString())
        server.fault("(/.*)?/config/v1", status = 500)
        pumpTime { error.isShown && error.text.contains("E100") }
        // The start retries by itself and goes on once the appconfig comes.
        pumpTime { app.peekNextStartedActivity()?.component?.className == LibraryActivity::class.java.name }
    }
}

/** Each bottom tab of LibraryActivity, tapped, shows its screen; its pages stay through a pause. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTabsTest : StartJobBase() {
    init {
        // The e-editions group also has the bookmarks and downloads pages and, between them, a tab with no content.
        val config = File(data, "appconfig/default.json")
        val json = JSONObject(config.readText())
        json.getJSONArray("tabs_configuration").put(JSONObject().put("identifier", "empty").put("name", "Empty"))
        json.getJSONArray("tab_groups").getJSONObject(1).getJSONArray("tab_ids").put("_bookmarks_").put("empty").put("_downloads_")
        config.writeText(json.toString())
    }

    @Test fun eachBottomTabShowsItsScreen() {
        val controller = openLibrary(launch())
        val library = controller.get()
        val bar = library.findViewById<BottomNavigationView>(R.id.m_bottom_navigation_bar)
        val items = descendants(bar).filterIsInstance<NavigationBarItemView>().toList()
        val tabIds = listOf(listOf("front", "business"), listOf("latest", "archive", "springboard", "_bookmarks_", "empty", "_downloads_"), null, listOf("saved"), listOf("_settings_"))
        items.forEachIndexed { index, item ->
            item.performClick()
            pumpUntil { group(library, index)?.isVisible == true }
            assertEquals(index, bar.selectedItemId)
            (0 until items.size).filter { it != index }.forEach { assertTrue(group(library, it)?.isVisible != true) }
            val shown = group(library, index)!!
            if (tabIds[index] == null) {
                assertTrue(shown is LocalNews3000Fragment)
            } else {
                assertTrue(shown is LibrarySwiperFragment)
                assertEquals(tabIds[index]!!.size, shown.requireView().findViewById<ViewPager>(R.id.m_viewpager).adapter!!.count)
            }
        }
        pumpUntil { fragments(library).any { it is SettingsPageFragment && it.isVisible } }
        // The empty tab's blank page and the pages beside it stay through a pause of the library.
        Provider.libraryViewController.value!!.showTab("empty")
        pumpUntil { fragments(library).any { it is DownloadedEditionsFragment } }
        toBackgroundAndBack(controller)
    }
}

/** A universal link given to the launcher opens its screen. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartLinkTest : StartJobBase() {
    @Test fun universalLinkOpensItsTab() {
        val library = openLibrary(launch(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.selbenix.fi/section/archive")))).get()
        val bar = library.findViewById<BottomNavigationView>(R.id.m_bottom_navigation_bar)
        pumpUntil { bar.selectedItemId == 1 && group(library, 1)?.view?.findViewById<ViewPager>(R.id.m_viewpager)?.currentItem == 1 }
    }
}

/** The settings tab lists its entries (debug info in alpha builds, data storage with an SD card); they show the debug report, the device's display settings, the development screen and the privacy policy. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartSettingsTest : StartJobBase() {
    @Test fun settingsListsItsEntriesAndOpensThem() {
        AlphaBuildSettings.setAlphaBuild(true)
        val ctx = RuntimeEnvironment.getApplication()
        ctx.getExternalFilesDirs(null).first().let { sdCard ->
            ShadowEnvironment.setExternalStorageRemovable(sdCard, true)
            ShadowEnvironment.setExternalStorageState(sdCard, Environment.MEDIA_MOUNTED)
        }
        val library = openLibrary(launch()).get()
        descendants(library.findViewById(R.id.m_bottom_navigation_bar)).filterIsInstance<NavigationBarItemView>().last().performClick()
        pumpUntil { fragments(library).any { it is SettingsPageFragment && it.isVisible } }
        val list = fragments(library).first { it is SettingsPageFragment }.requireView().findViewById<RecyclerView>(R.id.settings_recycler_view)
        pumpUntil { (list.adapter?.itemCount ?: 0) > 0 }
        // The list shows what fits; each entry is looked for by scrolling to it.
        fun entry(text: String): View = (0 until list.adapter!!.itemCount).firstNotNullOf { position ->
            list.scrollToPosition(position)
            pumpUntil { !list.isLayoutRequested }
            withText(list, text)
        }
        listOf(R.string.ui_sign_in_button_title, R.string.ui_news_download_delete_cache, R.string.ui_data_storage_title, R.string.ui_manage_push_notifications).forEach { entry(ctx.getString(it)) }
        entry(ctx.getString(R.string.ui_show_debug_info_button)).performClick()
        pumpUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertTrue(ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.contains(ctx.packageName))
        ShadowDialog.getLatestDialog().dismiss()
        entry(ctx.getString(R.string.ui_display_settings_button_title)).performClick()
        assertEquals(Settings.ACTION_DISPLAY_SETTINGS, shadowOf(library).nextStartedActivity.action)
        // The appconfig's development screen: a button's script changes what a text's script gives.
        entry(ctx.getString(R.string.ui_development_tools)).performClick()
        pumpUntil { fragments(library).any { it is SettingsDevelopmentScreenFragment && it.isVisible } }
        val screen = fragments(library).first { it is SettingsDevelopmentScreenFragment }.requireView().findViewById<ComposeView>(R.id.compose_view)
        fun nodes(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap { nodes(it) }
        fun shown() = nodes((screen.getChildAt(0) as ViewRootForTest).semanticsOwner.rootSemanticsNode)
        fun texts() = shown().flatMap { node -> node.config.getOrElse(SemanticsProperties.Text) { emptyList() }.map { it.text } }
        pumpTime { texts() == listOf("Taps: 0", "Tap") }
        shown().single { SemanticsActions.OnClick in it.config }.config[SemanticsActions.OnClick].action!!.invoke()
        pumpTime { texts() == listOf("Taps: 1", "Tap") }
        library.onBackPressedDispatcher.onBackPressed()
        pumpUntil { fragments(library).none { it is SettingsDevelopmentScreenFragment } }
        entry("Change privacy settings").performClick()
        pumpUntil { fragments(library).any { it is PrivacyPolicyFragment && it.isVisible } }
    }
}

/**
 * The settings page's buttons, with the stand-in appconfig (which gives no button colours), draw their labels in a colour
 * that stands out from what is behind them; where the appconfig gives a [fill] (the subclass), the buttons and the latest
 * edition's button are drawn filled with it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
open class StartSettingsButtonsTest : StartJobBase() {
    protected open val fill: Int? = null

    @Test fun settingsButtonLabelsContrastWithTheirBackground() {
        val library = openLibrary(launch()).get()
        descendants(library.findViewById(R.id.m_bottom_navigation_bar)).filterIsInstance<NavigationBarItemView>().last().performClick()
        pumpUntil { fragments(library).any { it is SettingsPageFragment && it.isVisible } }
        val page = fragments(library).first { it is SettingsPageFragment }.requireView()
        val list = page.findViewById<RecyclerView>(R.id.settings_recycler_view)
        pumpUntil { (list.adapter?.itemCount ?: 0) > 0 }
        fun luminance(color: Int) = listOf(Color.red(color), Color.green(color), Color.blue(color)).map { it / 255.0 }
            .map { if (it <= 0.03928) it / 12.92 else Math.pow((it + 0.055) / 1.055, 2.4) }.let { 0.2126 * it[0] + 0.7152 * it[1] + 0.0722 * it[2] }
        val checked = mutableSetOf<String>()
        /** [button] as [screen] shows [root]: the commonest colour inside its padding is behind its label. */
        fun check(root: View, screen: Bitmap, button: Button) {
            val origin = IntArray(2).also { root.getLocationInWindow(it) }
            val at = IntArray(2).also { button.getLocationInWindow(it) }
            val (x, y) = at[0] - origin[0] to at[1] - origin[1]
            if (y < 0 || y + button.height > root.height) return
            val behind = (y + button.paddingTop until y + button.height - button.paddingBottom).flatMap { py ->
                (x + button.paddingLeft until x + button.width - button.paddingRight).map { screen.getPixel(it, py) }
            }.groupingBy { it }.eachCount().maxBy { it.value }.key
            val (light, dark) = listOf(luminance(button.currentTextColor), luminance(behind)).sortedDescending()
            assertTrue("${button.text}: ${Integer.toHexString(button.currentTextColor)} on ${Integer.toHexString(behind)}", (light + 0.05) / (dark + 0.05) >= 4.5)
            fill?.let { assertEquals("${button.text}", Integer.toHexString(it), Integer.toHexString(behind)) }
            checked += button.text.toString()
        }
        (0 until list.adapter!!.itemCount).forEach { position ->
            list.scrollToPosition(position)
            pumpUntil { !list.isLayoutRequested }
            val screen = Bitmap.createBitmap(page.width, page.height, Bitmap.Config.ARGB_8888).also { page.draw(Canvas(it)) }
            descendants(list).filterIsInstance<Button>().filter { it.isShown && it.isEnabled && it.text.toString() !in checked }.forEach { check(page, screen, it) }
            File("target/screens").mkdirs()
            File("target/screens/settings-$position.png").outputStream().use { screen.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        assertTrue(checked.toString(), "Change privacy settings" in checked && checked.size >= 3)
        if (fill == null) return
        Provider.libraryViewController.value!!.showTab("archive")
        val root = library.window.decorView
        pumpUntil(60) { descendants(root).any { it.id == R.id.latest_edition_download_read_button && it.isShown } }
        val button = descendants(root).first { it.id == R.id.latest_edition_download_read_button && it.isShown } as Button
        check(root, Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888).also { root.draw(Canvas(it)) }, button)
        assertTrue(checked.toString(), button.text.toString() in checked)
    }
}

/** An appconfig that gives button colours: the buttons are drawn in them. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartButtonColoursTest : StartSettingsButtonsTest() {
    override val fill = 0xFF2E7D32.toInt()

    init {
        val config = File(data, "appconfig/default.json")
        config.writeText(config.readText().replace("\"iap_enabled\"", "\"primary_button_background_color\": \"#2E7D32\", \"primary_button_text_color\": \"#FFFFFF\", \"iap_enabled\""))
    }
}

/** An appconfig changed on the server, which asks for restarts, restarts the app when it comes back to the foreground; the new app follows the new appconfig. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartRestartTest : StartJobBase() {
    @Test fun changedAppconfigRestartsTheApp() {
        val library = openLibrary(launch())
        val instance = Provider.async
        val config = File(data, "appconfig/default.json")
        // The new one also drops the push settings and gives the top bar a Notifications button.
        config.writeText(JSONObject(config.readText().replace("\"My news\"", "\"Local news\"")).apply {
            remove("push_notifications")
            getJSONObject("top_bar").put("notifications", getJSONObject("top_bar").getJSONObject("settings"))
        }.toString())
        toBackgroundAndBack(library)
        pumpTime { app.nextStartedActivity?.takeIf { it.component?.className == LaunchActivity::class.java.name } != null }
        library.pause().stop().destroy()
        val relaunched = openLibrary(launch(Intent(RuntimeEnvironment.getApplication(), LaunchActivity::class.java))).get()
        assertNotSame(instance, Provider.async)
        assertEquals("Local news", relaunched.findViewById<BottomNavigationView>(R.id.m_bottom_navigation_bar).menu.getItem(2).title)
        // The Notifications button opens the push settings screen, whose master switch can be tapped.
        pumpUntil { descendants(relaunched.window.decorView).any { it.id == R.id.m_appbar_notifications_button && it.isShown } }
        descendants(relaunched.window.decorView).first { it.id == R.id.m_appbar_notifications_button && it.isShown }.performClick()
        pumpUntil { fragments(relaunched).any { it is PushNotificationSettingsFragment && it.isResumed } }
        fragments(relaunched).first { it is PushNotificationSettingsFragment }.requireView().findViewById<SwitchCompat>(R.id.push_notifications_ui_master_switch).performClick()
    }
}
