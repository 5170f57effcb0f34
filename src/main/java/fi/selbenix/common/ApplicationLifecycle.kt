package fi.selbenix.common

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner

/**
 * Tells [callbacks] when the app comes to the foreground (its first activity starts) and goes to
 * the background (its last activity stops), using the process lifecycle. Listening starts at
 * construction; only changes after that are reported.
 */
class ApplicationLifecycle(private val callbacks: Callbacks) {

    interface Callbacks {
        fun onAppToForeground()
        fun onAppToBackground()
    }

    private val mainHandler = Handler(Looper.getMainLooper())

    @Volatile
    private var inForeground = false

    @Volatile
    private var listening = false

    /** True while no activity of the app is started. */
    val appInBackground: Boolean
        get() = !processLifecycle().currentState.isAtLeast(Lifecycle.State.STARTED)

    private val observer = LifecycleEventObserver { _: LifecycleOwner, event: Lifecycle.Event ->
        when (event) {
            Lifecycle.Event.ON_START -> if (!inForeground) {
                inForeground = true
                callbacks.onAppToForeground()
            }
            Lifecycle.Event.ON_STOP -> if (inForeground) {
                inForeground = false
                callbacks.onAppToBackground()
            }
            else -> Unit
        }
    }

    init {
        startListeningForApplicationLifecycleCallbacks()
    }

    fun startListeningForApplicationLifecycleCallbacks() = onMain {
        if (!listening) {
            listening = true
            // The observer is brought up to the current state at once; that catch-up is no change.
            inForeground = !appInBackground
            processLifecycle().addObserver(observer)
        }
    }

    fun stopListeningForApplicationLifecycleCallbacks() = onMain {
        if (listening) {
            listening = false
            processLifecycle().removeObserver(observer)
        }
    }

    private fun processLifecycle(): Lifecycle = ProcessLifecycleOwner.get().lifecycle

    private fun onMain(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) block() else mainHandler.post(block)
    }
}
