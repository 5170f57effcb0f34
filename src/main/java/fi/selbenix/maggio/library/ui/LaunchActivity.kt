/*
 * Shows launch progress until the app state turns Ok, then opens the library with the current
 * intent. onCreate inflates one of two layouts and sizes the progress bar to the number of launch
 * steps. It handles any link in the starting intent, subscribes to completed steps for the bar,
 * and collects the app state while started. showState switches between progress, error text and
 * opening the library. onNewIntent feeds links that arrive while the activity exists into the same
 * handler.
 */
package fi.selbenix.maggio.library.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import fi.selbenix.common.Log
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.maggio.library.AppState
import fi.selbenix.maggio.library.DebugMode
import fi.selbenix.maggio.library.LaunchCompletedSteps
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.login.authentication.ExternalUrlLoginHandler
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.standalone.databinding.MActivityLaunchBinding
import fi.selbenix.maggio.library.standalone.databinding.MCustomActivityLaunchBinding
import fi.selbenix.common.rx.UiScheduler
import io.reactivex.disposables.Disposable
import kotlinx.coroutines.launch

/**
 * The launcher. It shows progress while the app starts (appconfig, entitlements, services), the
 * error and SD-card states of the start, handles the debug-mode and login links, and opens
 * LibraryActivity once the app is ready.
 */
class LaunchActivity : AppCompatActivity() {
    private lateinit var progressBar: ProgressBar
    private lateinit var errorView: TextView
    /**
     * Guards openLibrary: state collection restarts on each return to STARTED and may deliver Ok
     * again.
     */
    private var libraryOpened = false
    private var stepsSubscription: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both layouts expose the same progress bar and error view; a boolean resource picks the
        // custom one.
        if (resources.getBoolean(R.bool.m_use_custom_launch_screen)) {
            val binding = MCustomActivityLaunchBinding.inflate(layoutInflater)
            setContentView(binding.root)
            progressBar = binding.launchActivityProgressBar
            errorView = binding.launchActivityConnectionError
        } else {
            val binding = MActivityLaunchBinding.inflate(layoutInflater)
            setContentView(binding.root)
            progressBar = binding.launchActivityProgressBar
            errorView = binding.launchActivityConnectionError
        }
        // Progress is set to each emitted step value, so a step equal to the number of entries
        // fills the bar.
        progressBar.max = LaunchCompletedSteps.entries.size

        // Links in the launching intent are handled before the state can open the library and
        // finish this activity.
        handleLinkIntent(intent)

        // Views are touched in the subscriber, so it observes on the UI scheduler; onDestroy
        // disposes it.
        stepsSubscription = Provider.static.launchLogListener.steps
            .observeOn(UiScheduler.scheduler)
            .subscribe { step ->
                Log.debug { "Launch step completed: $step" }
                progressBar.progress = step
            }

        lifecycleScope.launch {
            // Collection is cancelled when the activity stops and starts again, with the state as
            // it is then, on the next start.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                Provider.static.standaloneState.state.collect { showState(it) }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // The new intent is stored so that openLibrary forwards the latest one, not the launch
        // intent.
        setIntent(intent)
        handleLinkIntent(intent)
    }

    override fun onDestroy() {
        stepsSubscription?.dispose()
        super.onDestroy()
    }

    /**
     * A debug-mode link (host "set") stores its token and applies it at once; the token's
     * signature, application id and expiry decide whether debug mode turns on. A login link
     * completes the sign-in.
     */
    private fun handleLinkIntent(intent: Intent?) {
        // Only VIEW intents with a data URI are links; anything else is ignored.
        if (intent?.action != Intent.ACTION_VIEW || intent.data == null) {
            return
        }
        val preferences = AndroidVersionUtils.legacyPreferences(this)
        // A debug-mode link returns here, so it is never also tried as a login link.
        if (DebugMode.didReceiveJwt(preferences, intent)) {
            DebugMode.setDebugModeIfNeeded(this, preferences)
            return
        }
        ExternalUrlLoginHandler(Provider.static.userProfile) { success ->
            Log.debug { "Login link processed, entitlements refreshed: $success" }
        }.checkLoginIntent(intent)
    }

    private fun showState(state: AppState) {
        when (state) {
            // Repeated Ok states do nothing after the first, because of libraryOpened.
            AppState.Ok -> openLibrary()
            is AppState.RecoverableError -> showError(getString(R.string.ui_launch_error, state.errorCode))
            AppState.SdCardMissing -> showError(getString(R.string.ui_launch_sd_card_missing))
            // Going back to waiting hides an error shown earlier and brings the progress bar back.
            AppState.Waiting, AppState.Uninitialized -> {
                errorView.visibility = View.GONE
                progressBar.visibility = View.VISIBLE
            }
        }
    }

    /** The start keeps retrying by itself; the error stays until it succeeds. */
    private fun showError(message: String) {
        progressBar.visibility = View.GONE
        errorView.visibility = View.VISIBLE
        errorView.text = message
    }

    private fun openLibrary() {
        if (libraryOpened) {
            return
        }
        libraryOpened = true
        // finish removes the launcher, so back from the library does not return to it.
        startActivity(intentWithExtras(this, intent, Provider.static.userProfile.appConfig))
        finish()
    }
}
