/*
 * Shows the app config's launch screens one after another inside a container view, each in its own
 * purchase-flow presenter. opportuneTimeToDisplayWelcomeView filters the screens by display flags
 * and shown records, then presentNextViewIfAvailable walks the remaining list recursively,
 * skipping screens whose trigger script declines or whose HTML asset is missing. Shown records are
 * kept in SharedPreferences for persistent screens and in a process-wide set for session-only
 * ones. When the list runs out, the stored callback fires once. invalidate releases the JavaScript
 * engine, which is created lazily.
 */
package fi.selbenix.maggio.library.paywall

import android.content.Context
import android.content.SharedPreferences
import android.view.ViewGroup

import fi.selbenix.common.Log
import fi.selbenix.common.extensions.editAndApply
import fi.selbenix.common.javascript.JavaScriptEngine
import fi.selbenix.common.utils.RichieErrorReporting
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.billing.PurchaseManager
import fi.selbenix.maggio.library.entitlements.Jwt
import fi.selbenix.maggio.library.io.model.ShowOnLaunchConfiguration

import kotlinx.coroutines.CoroutineScope

import org.json.JSONObject

class WelcomeViewPresenter(
    private val httpServerPort: Int,
    private val htmlProvider: AssetPackHtmlProvider,
    private val containerView: ViewGroup,
    private val preferences: SharedPreferences,
    private val legacyPreferences: SharedPreferences,
    private val purchaseManager: PurchaseManager?,
    private val paywallIapContext: PaywallIapContext?,
    private val paywall: NewsPaywall?,
    private val userProfile: UserProfile,
    private val scope: CoroutineScope
) {

    private var jsEngine: JavaScriptEngine? = null
    private var closeCallback: (() -> Unit)? = null
    /**
     * Non-null while a screen is on display. The guard in opportuneTimeToDisplayWelcomeView relies
     * on it to keep a second chain from starting.
     */
    private var currentScreen: Screen? = null

    /**
     * Clears the callback after calling it, so each callback passed to
     * opportuneTimeToDisplayWelcomeView fires at most once.
     */
    private fun close() {
        closeCallback?.invoke()
        closeCallback = null
    }

    private fun prefsKeyForIdentifier(identifier: String) = "view_identifier_$identifier"
    private fun prefsKeyForTriggerState(identifier: String) = "trigger_state_identifier_$identifier"

    private fun presentNextViewIfAvailable(screenConfigs: List<ShowOnLaunchConfiguration>) {
        val config = screenConfigs.firstOrNull()
        if (config == null) {
            // The list is exhausted, so the chain ends here. This is the only place currentScreen
            // goes back to null and the caller's callback runs.
            currentScreen = null
            close()
            return
        }
        val nextScreenConfigs = screenConfigs.drop(1)

        // Screens without trigger JavaScript skip this check. Their display depends only on the
        // filtering done earlier.
        if (config.triggerJs != null && !shouldShowScreen(config)) {
            Log.debug { "Trigger JavaScript determined to not show screen: ${config.identifier}" }
            presentNextViewIfAvailable(nextScreenConfigs)
            return
        }

        val asset = AssetPackHtmlFile.File(config.asset)
        if (htmlProvider.file(asset) == null) {
            Log.warn { "Asset not found for screen: $config" }
            presentNextViewIfAvailable(nextScreenConfigs)
            return
        }

        val presenter = PurchaseFlowViewPresenter(
                httpServerPort,
                htmlProvider,
                asset,
                containerView,
                paywall,
                paywallIapContext,
                legacyAccessInformation(),
            scope
        )

        // When the interactor invokes this lambda, the screen is recorded as closed and the next
        // config is presented. For configs A, B, C, closing A moves on to B and C.
        presenter.listener = PurchaseFlowInteractor(presenter, purchaseManager, paywallIapContext) {
            saveClosedScreen(config)
            presentNextViewIfAvailable(nextScreenConfigs)
        }
        presenter.presentView()

        currentScreen = Screen(config, presenter)
    }

    private fun saveClosedScreen(screen: ShowOnLaunchConfiguration) {
        shownConfigIdentifiersForCurrentSession.add(screen.identifier)
        // Session-only screens are tracked just in the companion set, so they can reappear after
        // the process restarts.
        if (!screen.shouldPersistShownFlagInPreferences) {
            return
        }
        preferences.edit().putBoolean(prefsKeyForIdentifier(screen.identifier), true).apply()
    }

    // Runs the screen's trigger script with the token payload and the stored trigger state,
    // stores the returned state and reports whether the screen should be shown.
    private fun shouldShowScreen(screen: ShowOnLaunchConfiguration): Boolean {
        // The caller passes only screens that have triggerJs, so this fallback is not reached from
        // there.
        val triggerJs = screen.triggerJs ?: return false
        return try {
            // Created on first use and reused by later triggers until invalidate closes it.
            val jsEngine = this.jsEngine ?: JavaScriptEngine().apply { this@WelcomeViewPresenter.jsEngine = this }
            val distfreeToken = userProfile.distfreeToken
            val distfreeJwtPayloadJson = distfreeToken?.let { Jwt(it).payloadJson }
            val distfreeTokenJsValue = distfreeJwtPayloadJson?.let { json ->
                JSONObject(json)
            }
            val args = JSONObject().apply {
                put("token", distfreeTokenJsValue)
            }
            // Escapes backslashes first and quotes second, so the JSON can sit inside the
            // double-quoted JS literal below. For example, {"a":1} becomes {\"a\":1}. Swapping the
            // order would double the backslashes added before the quotes.
            val argsString = args.toString().replace("\\", "\\\\").replace("\"", "\\\"")
            // With no stored state, the trigger receives an empty object on its first run.
            val stateString = preferences.getString(prefsKeyForTriggerState(screen.identifier), "{}")
                ?.replace("\\", "\\\\")
                ?.replace("\"", "\\\"")
            val result = jsEngine.evaluate(
                """$triggerJs
 JSON.stringify(trigger(JSON.parse("$argsString"), JSON.parse("$stateString")))"""
            )
            // The script must return an object with a boolean shouldShow and a state field. A
            // missing field throws and falls through to the catch branch.
            val triggerResult = JSONObject(result as String)
            val shouldShow = triggerResult.getBoolean("shouldShow")
            // Whatever state the script returns is stored as text and passed back to it as the
            // stored state on the next evaluation for this identifier.
            val state = triggerResult["state"].toString()
            preferences.editAndApply {
                putString(prefsKeyForTriggerState(screen.identifier), state)
            }
            shouldShow
        } catch (e: Exception) {
            Log.error(e)
            RichieErrorReporting.sendErrorReport(
                "Error processing launch screen trigger",
                "Context",
                mapOf(
                    Pair("Exception class", e::class.java.name),
                    Pair("Exception message", e.message)
                )
            )
            // On any failure the screen is hidden and the stored trigger state is left unchanged.
            false
        }
    }

    fun invalidate() {
        jsEngine?.close()
        jsEngine = null
    }

    fun notifyOnRestoredPurchases() {
        currentScreen?.let {
            it.presenter.onRestorePurchases()
            saveClosedScreen(it.screen)
        }
    }

    fun opportuneTimeToDisplayWelcomeView(callback: () -> Unit) {
        if (currentScreen != null) {
            Log.debug { "Already showing launch views." }
            return
        }

        val launchViewConfigurations = userProfile.appConfig?.showOnLaunchConfigurations ?: return

        val alreadyShownWelcomeFlagLegacy =
            legacyPreferences.getBoolean("welcome_view_shown_once_key", false)
        // Configs that accept the old flag are marked closed before filtering, so they drop out
        // below unless they are alwaysDisplay.
        launchViewConfigurations.forEach { configuration ->
            if (configuration.acceptLegacyFlag && alreadyShownWelcomeFlagLegacy) {
                saveClosedScreen(configuration)
            }
        }

        val configsToShow = launchViewConfigurations.filter { configuration ->
            if (configuration.alwaysDisplay) {
                return@filter true
            }
            if (configuration.shouldPersistShownFlagInPreferences) {
                // Only the presence of the key counts, not its boolean value.
                return@filter !preferences.contains(prefsKeyForIdentifier(configuration.identifier))
            } else {
                return@filter !shownConfigIdentifiersForCurrentSession.contains(configuration.identifier)
            }
        }
        if (configsToShow.isEmpty()) {
            return
        }
        // Stored only when at least one screen will be presented. An empty result leaves any
        // earlier callback untouched.
        closeCallback = callback
        presentNextViewIfAvailable(configsToShow)
    }

    class Screen(val screen: ShowOnLaunchConfiguration, val presenter: PurchaseFlowViewPresenter)

    companion object {
        /**
         * Kept in the companion object, so it is shared by every presenter instance in the process
         * and lasts until the process ends.
         */
        private val shownConfigIdentifiersForCurrentSession = mutableSetOf<String>()

        fun preferences(context: Context): SharedPreferences {
            return context.getSharedPreferences("welcome_view_prefs", Context.MODE_PRIVATE)
        }
    }
}
