package fi.selbenix.maggio.library

import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationBarItemView
import fi.selbenix.editions.reader.editions.EditionsReaderActivity
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.LaunchActivity
import fi.selbenix.maggio.library.ui.LibraryActivity
import fi.selbenix.maggio.library.ui.PrivacyPolicyFragment
import fi.selbenix.maggio.library.ui.SettingsPageFragment
import fi.selbenix.test.pumpUntil
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/** A start whose job reads the stand-in's free e-edition. */
abstract class StartEditionsJobBase : StartJobBase() {
    /** Shows the latest editions and taps the free edition, which the app downloads if needed and opens in the reader. */
    protected fun openWeekendEdition(library: LibraryActivity) {
        Provider.libraryViewController.value!!.showTab("latest")
        pumpUntil(60) { withText(library.window.decorView, "Weekend Supplement 17.12.2026") != null }
        app.clearNextStartedActivities()
        var view = withText(library.window.decorView, "Weekend Supplement 17.12.2026")!!
        while (!view.hasOnClickListeners()) view = view.parent as View
        view.performClick()
        pumpUntil(60) { app.peekNextStartedActivity()?.component?.className == EditionsReaderActivity::class.java.name }
    }
}

/** Each e-edition opened counts for the review prompt: once the appconfig's number is read, the next library asks for a review. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartReviewPromptEditionsTest : StartEditionsJobBase() {
    @Test fun openedEditionsMeetTheReviewPromptsEditionsRule() {
        val config = File(data, "appconfig/default.json")
        config.writeText(config.readText().replace("\"editions_issues_read\": 5", "\"editions_issues_read\": 2"))
        val library = openLibrary(launch())
        // One launch of the three the launch rule asks for, and nothing read yet.
        assertNull(ShadowDialog.getLatestDialog())
        repeat(2) { openWeekendEdition(library.get()) }
        assertEquals(2, Provider.async!!.reviewPromptManager!!.tracker.issuesRead)
        Robolectric.buildActivity(LibraryActivity::class.java, library.get().intent).setup()
        pumpUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertTrue(descendants(ShadowDialog.getLatestDialog().window!!.decorView).any { it is TextView && it.text.startsWith("Do you like") })
    }
}

/** With the privacy prompt and a welcome view both due, the welcome view waits until the prompt is answered. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartPrivacyThenWelcomeTest : StartJobBase() {
    @Test fun welcomeViewShowsOnlyAfterThePrivacyChoice() {
        val config = File(data, "appconfig/default.json")
        config.writeText(JSONObject(config.readText()).apply {
            getJSONObject("privacy_policy").put("skip_consent_modal_on_launch", false)
            put("show_on_launch", JSONArray().put(JSONObject().put("identifier", "welcome").put("asset", "register.html")))
        }.toString())
        val controller = openLibrary(launch())
        val library = controller.get()
        // The welcome view's page goes right into the library's container, over its fragments.
        fun welcome() = library.findViewById<ViewGroup>(R.id.m_library_fragment_container).children.filterIsInstance<WebView>().firstOrNull()
        pumpUntil { fragments(library).any { it is PrivacyPolicyFragment && it.isVisible } }
        // Back in the front while the prompt waits, the library asks again.
        controller.pause().resume()
        assertNull(welcome())
        // The page's Accept, through the bridge its mraid.js calls.
        val page = descendants(fragments(library).first { it is PrivacyPolicyFragment }.requireView()).filterIsInstance<WebView>().single()
        val bridge = shadowOf(page).getJavascriptInterface("RichieMraidBridge")
        val post = bridge.javaClass.getMethod("postMessage", String::class.java, String::class.java, String::class.java).apply { isAccessible = true }
        post.invoke(bridge, "setConsent", JSONObject().put("consent", """{"iab_string":"","us_string":"1YNN","accepted_keys":["analytics"]}""").toString(), "")
        post.invoke(bridge, "close", "", "")
        pumpUntil { fragments(library).none { it is PrivacyPolicyFragment } && welcome()?.let { shadowOf(it).lastLoadDataWithBaseURL?.data }?.contains("<h1>Register</h1>") == true }
    }
}

/** Sign out from the settings deletes the user's downloaded e-editions. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartSignOutTest : StartEditionsJobBase() {
    @Test fun signOutLeavesNoDownloadedEdition() {
        val library = openLibrary(launch()).get()
        openWeekendEdition(library)
        val downloads = Provider.editionsStandalone.get()!!.editions.downloadedEditionsProvider
        val weekend = UUID.fromString("6f1c2a3e-0d4b-4b7a-9a51-3f0e6c1d2b04")
        assertTrue(downloads.isEditionDownloaded(weekend))

        descendants(library.findViewById(R.id.m_bottom_navigation_bar)).filterIsInstance<NavigationBarItemView>().last().performClick()
        pumpUntil { fragments(library).any { it is SettingsPageFragment && it.isVisible } }
        val list = fragments(library).first { it is SettingsPageFragment }.requireView().findViewById<RecyclerView>(R.id.settings_recycler_view)
        fun button(text: Int): View {
            pumpUntil { (list.adapter?.itemCount ?: 0) > 0 }
            return (0 until list.adapter!!.itemCount).firstNotNullOf { position ->
                list.scrollToPosition(position)
                pumpUntil { !list.isLayoutRequested }
                descendants(list).firstOrNull { it is Button && it.text == RuntimeEnvironment.getApplication().getString(text) && it.isShown }
            }
        }
        // Sign in: the browser shows the sign-in service's page, which sends it back into the app.
        app.clearNextStartedActivities()
        button(R.string.ui_sign_in_button_title).performClick()
        pumpUntil { app.peekNextStartedActivity()?.data != null }
        val page = app.nextStartedActivity.data!!
        val connection = URL("http://${server.address}${page.encodedPath}?${page.encodedQuery}").openConnection() as HttpURLConnection
        connection.instanceFollowRedirects = false
        Robolectric.buildActivity(LaunchActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(connection.getHeaderField("Location")))).setup()
        pumpUntil { Provider.async!!.loginStateProvider.isUserLoggedIn() }

        button(R.string.ui_sign_out_button_title).performClick()
        pumpUntil { !Provider.async!!.loginStateProvider.isUserLoggedIn() && !downloads.isEditionDownloaded(weekend) }
    }
}
