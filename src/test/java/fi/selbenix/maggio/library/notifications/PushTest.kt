/*
 * Drives push handling under Robolectric: each test starts the app through LaunchActivity, calls
 * PushMessagingService's callbacks directly, and watches the shadow notification manager, the
 * requests the backend received, and the token-to-topics map kept by PushRoutes. The backend and
 * the lifecycle hook are set up as fields at construction and released after each test. The app is
 * always launched before the service is called.
 */
package fi.selbenix.maggio.library.notifications

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import com.google.firebase.messaging.RemoteMessage
import fi.selbenix.maggio.library.notifications.settingsui.PushNotificationSettingsFragment
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.LaunchActivity
import fi.selbenix.maggio.library.ui.LibraryActivity
import fi.selbenix.maggio.library.attachProcessLifecycle
import fi.selbenix.maggio.library.detachProcessLifecycle
import fi.selbenix.maggio.library.pumpTime
import fi.selbenix.test.pumpUntil
import fi.selbenix.test.startBackend
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.server.PushRoutes

/** Push messages shown as notifications that open their article, and push topics registered with the server. */
@RunWith(RobolectricTestRunner::class)
class PushTest {
    /**
     * PushRoutes.registrations is reached through the type, not through this server, so it
     * outlives a server; clearing it keeps an earlier test's tokens from satisfying the waits
     * below.
     */
    private val server = startBackend().also { PushRoutes.registrations.clear() }
    private val app = RuntimeEnvironment.getApplication().also { attachProcessLifecycle(it) }

    /**
     * Detaches the lifecycle hook attached when the field was built, then stops this test's
     * server.
     */
    @After fun tearDown() {
        detachProcessLifecycle()
        server.stop()
    }

    /** Launches the app from [intent] and returns the started LibraryActivity. */
    private fun launch(intent: Intent = Intent(app, LaunchActivity::class.java)): LibraryActivity {
        // LaunchActivity only asks for LibraryActivity; Robolectric records that intent without
        // creating the activity, so the wait uses a non-consuming peek and the activity is built
        // from the consumed intent.
        Robolectric.buildActivity(LaunchActivity::class.java, intent).setup()
        val shadowApp = shadowOf(app)
        pumpTime { shadowApp.peekNextStartedActivity()?.component?.className == LibraryActivity::class.java.name }
        return Robolectric.buildActivity(LibraryActivity::class.java, shadowApp.nextStartedActivity).setup().get()
    }

    private fun service() = Robolectric.setupService(PushMessagingService::class.java)

    /**
     * Bodies of requests under /analytics/ as strings, so tests can search them for event names.
     */
    private fun analyticsEvents() = server.received.filter { it.path.startsWith("/analytics/") }.map { String(it.body) }

    @Test fun pushMessageShowsNotificationWhoseTapOpensTheArticle() {
        launch()
        service().onMessageReceived(RemoteMessage.Builder("stand-in@fcm.googleapis.com").setMessageId("m1").setData(mapOf(
            "task_id" to "task-1", "title" to "Harbour", "message" to "New harbour opens", "article_id" to "harbour-opens",
        )).build())
        val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        // The notification can be posted after onMessageReceived returns, so the main looper is
        // pumped until one appears; single() then also fails on duplicates.
        pumpUntil { notifications.allNotifications.isNotEmpty() }
        val notification = notifications.allNotifications.single()
        assertEquals("Harbour", notification.extras.getString("android.title"))
        assertEquals("New harbour opens", notification.extras.getCharSequence("android.text").toString())

        // savedIntent is the Intent inside the notification's PendingIntent; it reopens the app at
        // LaunchActivity, and launch(tap) replays that start with it.
        val tap = shadowOf(notification.contentIntent).savedIntent
        assertEquals(LaunchActivity::class.java.name, tap.component?.className)
        val library = launch(tap)
        pumpUntil { analyticsEvents().any { "Push notifications: tapped" in it } }
        // The article screen can sit inside child fragments, so the whole fragment tree is
        // searched and matched by simple class name.
        pumpUntil { fragments(library.supportFragmentManager).any { it.javaClass.simpleName == "NewsArticleFragment" } }
    }

    @Test fun topicsChangedInSettingsScreenAreRegisteredWithServer() {
        val library = launch()
        service().onNewToken("token-1")
        // "breaking" is enabled by default, "sports" is not.
        pumpUntil { PushRoutes.registrations["token-1"] == listOf("breaking") }

        val root = openSettings(library)
        topicSwitch(root, "Sports").performClick()
        pumpUntil { PushRoutes.registrations["token-1"] == listOf("breaking", "sports") }

        // A new token is registered with the topics, and the replaced one is deregistered.
        service().onNewToken("token-2")
        // A key set of just token-2 shows token-1 was removed, not only that token-2 was added.
        pumpUntil { PushRoutes.registrations.keys == setOf("token-2") }
        assertEquals(listOf("breaking", "sports"), PushRoutes.registrations["token-2"])

        // The master switch off leaves no user-visible (named) topic.
        root.findViewById<SwitchCompat>(R.id.push_notifications_ui_master_switch).performClick()
        // An empty map means token-2's entry itself is removed, not kept with an empty topic list.
        pumpUntil { PushRoutes.registrations.isEmpty() }
    }

    private fun fragments(manager: FragmentManager): List<Fragment> =
        manager.fragments.flatMap { listOf(it) + fragments(it.childFragmentManager) }

    private fun openSettings(activity: FragmentActivity): View {
        val fragment = PushNotificationSettingsFragment.newInstance()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        val root = fragment.requireView()
        // Each pass measures and lays out at 1080 by 1920 before searching, so switches added once
        // the fragment's data arrives get placed; it ends when a Sports switch exists.
        pumpUntil {
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
            root.layout(0, 0, 1080, 1920)
            findSwitch(root, "Sports") != null
        }
        return root
    }

    private fun topicSwitch(root: View, name: String) = findSwitch(root, name)!!

    /**
     * Depth-first search returning the first SwitchCompat, in child order, whose text equals name
     * exactly.
     */
    private fun findSwitch(view: View, name: String): SwitchCompat? = when {
        view is SwitchCompat && view.text?.toString() == name -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findSwitch(view.getChildAt(it), name) }
        else -> null
    }
}
