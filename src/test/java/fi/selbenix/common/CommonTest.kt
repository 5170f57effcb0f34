/*
 * Checks three shared pieces under Robolectric, each against the application context. First,
 * KeyValueStore persistence and expiry, with an injected executor and clock. Second,
 * ApplicationLifecycle's foreground and background callbacks, driven by real activity lifecycles.
 * Third, Provider.uiContext following its lifecycle owners, and ProviderSingleWrapper waiting for
 * a value.
 */
package fi.selbenix.common

import android.app.Activity
import android.app.Application
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.startup.InitializationProvider
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import fi.selbenix.common.promise.ProviderSingleWrapper
import fi.selbenix.maggio.library.Provider
import fi.selbenix.test.pumpUntil
import java.io.File
import java.time.Duration
import java.util.concurrent.Executor
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class CommonTest {
    private val context = RuntimeEnvironment.getApplication()

    /** Values live on in the file; an expiring one is gone once its time has passed, also after a reload. */
    @Test fun keyValueStoreKeepsValuesInItsFileUntilTheyExpire() {
        // The file is deleted first so values from an earlier run can't appear in this one.
        val file = File(context.filesDir, "kv.json").apply { delete() }
        // The clock lambda reads this variable on each call, so changing it moves the store's time
        // without waiting.
        var now = 1_000_000L
        // Runs submitted work on the calling thread, so whatever the store hands to it is done
        // before the next line, including before a second store reads the file.
        val direct = Executor { it.run() }
        val store = KeyValueStore(file, direct, { now })
        store.set("kept", "1")
        // The third argument gives "short" an expiry, while "kept" has none.
        store.set("short", "2", 10)
        // Overwriting "kept" means the reloaded store must return the latest value, "3".
        store.set("kept", "3")

        val reloaded = KeyValueStore(file, direct, { now })
        assertEquals("3", reloaded.get("kept"))
        assertEquals("2", reloaded.get("short"))
        // After 10_000 clock units the expiry has passed, so "short" reads as null.
        now += 10_000
        assertNull(reloaded.get("short"))
        // With the clock moved back, a fresh store from the file still finds no "short": the
        // expired entry was dropped from the file, not just hidden by the clock check.
        now -= 10_000
        assertNull(KeyValueStore(file, direct, { now }).get("short"))
    }

    /** Foreground when the first activity starts, background only once the last one has stopped. */
    @Test @Config(application = Application::class)
    fun applicationLifecycleReportsForegroundAndBackground() {
        // Android creates the manifest's startup provider (it attaches the process lifecycle); Robolectric doesn't.
        Robolectric.setupContentProvider(InitializationProvider::class.java, context.packageName + ".androidx-startup")
        val events = mutableListOf<String>()
        // The test never registers this instance with anything, so it starts listening on
        // construction.
        val lifecycle = ApplicationLifecycle(object : ApplicationLifecycle.Callbacks {
            override fun onAppToForeground() { events += "foreground" }
            override fun onAppToBackground() { events += "background" }
        })
        // Advances the main looper by one second of Robolectric time, so lifecycle dispatches
        // posted with a delay have run before each assertion.
        val settle = { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) }
        val first = Robolectric.buildActivity(Activity::class.java).setup()
        // Two started activities still give a single foreground event.
        val second = Robolectric.buildActivity(Activity::class.java).setup()
        settle()
        assertEquals(listOf("foreground"), events)
        assertFalse(lifecycle.appInBackground)

        // Stopping one activity while the other is still started raises no background event.
        first.pause().stop(); settle()
        assertEquals(listOf("foreground"), events)
        second.pause().stop(); settle()
        assertEquals(listOf("foreground", "background"), events)
        assertTrue(lifecycle.appInBackground)

        // Restarting an activity after the background event reports foreground again.
        second.start().resume(); settle()
        assertEquals(listOf("foreground", "background", "foreground"), events)
        // After this call no more events arrive, so the list stays at 3 entries.
        lifecycle.stopListeningForApplicationLifecycleCallbacks()
        second.pause().stop(); settle()
        assertEquals(3, events.size)
    }

    /** Provider's activity values go with their activity, unless a newer activity gave one; singles wait for a value. */
    @Test fun providerWrappersFollowOwnersAndWaitForValues() {
        // Both owners start RESUMED.
        val (first, second) = List(2) { TestOwner() }
        Provider.uiContext.update(first, context)
        assertSame(context, Provider.uiContext.value)
        val other = Application()
        // A value from a newer owner replaces the first, and it survives when the first owner is
        // destroyed.
        Provider.uiContext.update(second, other)
        first.registry.currentState = Lifecycle.State.DESTROYED
        assertSame(other, Provider.uiContext.value)
        second.registry.currentState = Lifecycle.State.DESTROYED
        // Once every owner that gave a value is destroyed, the value is null.
        assertNull(Provider.uiContext.value)

        val wrapper = ProviderSingleWrapper<String>()
        // value() suspends until a value is set.
        val waiting = MainScope().async { wrapper.value() }
        // Running the main looper to idle starts the coroutine, and it is still incomplete, so
        // value() suspends while nothing is set.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(waiting.isCompleted)
        wrapper.set("ready")
        pumpUntil { waiting.isCompleted }
        // getOrSet returns the value already set and ignores the lambda's "other".
        assertEquals("ready", wrapper.getOrSet { "other" })
    }

    /**
     * A bare lifecycle owner whose state the test sets directly through registry.
     */
    private class TestOwner : LifecycleOwner {
        val registry = LifecycleRegistry(this).apply { currentState = Lifecycle.State.RESUMED }
        override val lifecycle: Lifecycle get() = registry
    }
}
