/*
 * Routes the library's navigation requests to presenters that are each optional; a missing
 * presenter means the request does nothing, or that a done callback runs at once. Sign-in prefers
 * the OAuth2 login when a login manager and an activity are both present. Parameter maps are
 * turned into string maps before they reach the purchase flow presenters. The activity and
 * fragment presenter can be dropped by invalidate, after which calls that need them do nothing or
 * fall back.
 */
package fi.selbenix.maggio.library.ui

import android.app.Activity
import android.content.Intent
import android.provider.Settings
import androidx.fragment.app.Fragment
import fi.selbenix.common.privacypolicy.PrivacyPolicyPresenterInterface
import fi.selbenix.editions.Edition
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.editions.RequestCompletable
import fi.selbenix.maggio.library.editions.getEditionUpdatingFeedIfNeeded
import fi.selbenix.maggio.library.login.oauth2.OAuth2LoginManager
import fi.selbenix.maggio.library.news.ArticleContext
import fi.selbenix.maggio.library.notifications.settingsui.PushNotificationSettingsFragment
import fi.selbenix.maggio.library.paywall.AssetPackHtmlFile
import fi.selbenix.maggio.library.paywall.PaywallViewPresenter
import fi.selbenix.maggio.library.paywall.PurchaseFlowViewPresenter
import fi.selbenix.maggio.library.paywall.PurchaseFlowViewPresenterFactory
import fi.selbenix.maggio.library.paywall.WelcomeViewPresenter
import fi.selbenix.maggio.library.ui.editions.EditionOpeningInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Shows the library's modal flows: the privacy policy and welcome screens at start, sign-in,
 * registration, the paywalls, and the push notification settings.
 */
class NavigationCoordinator(
    private val privacyPolicyPresenter: PrivacyPolicyPresenterInterface?,
    private val welcomeViewPresenter: WelcomeViewPresenter?,
    private val signInPresenter: PurchaseFlowViewPresenter?,
    private val registerPresenter: PurchaseFlowViewPresenter?,
    private val issueMetadataPresenter: PurchaseFlowViewPresenter?,
    private val paywallPresenter: PurchaseFlowViewPresenter?,
    private val iapPaywallViewPresenterFactory: PurchaseFlowViewPresenterFactory?,
    private var fragmentPresenter: FragmentPresenter?,
    private val userProfile: UserProfile,
    private val oauth2LoginManager: OAuth2LoginManager?,
    private var activity: Activity?,
    private val scope: CoroutineScope,
) : PaywallViewPresenter {
    /**
     * Non-null while the push settings overlay is open; it blocks a second one.
     */
    private var pushSettingsFragment: Fragment? = null

    /** With OAuth2 the sign-in is the provider's login page; otherwise the asset pack's page. */
    val canDisplaySignIn: Boolean
        get() = oauth2LoginManager != null || signInPresenter != null

    val canDisplayPaywall: Boolean
        get() = paywallPresenter != null

    fun showModalPrivacyPolicyFragmentIfNeeded(done: () -> Unit) {
        // When there is no presenter, done runs right away so the start sequence goes on.
        privacyPolicyPresenter?.opportuneTimeToDisplayConsentDialog(done) ?: done()
    }

    fun showModalWelcomeViewIfNeeded(done: () -> Unit) {
        // Same as the privacy policy step: with no welcome presenter, done runs at once.
        welcomeViewPresenter?.opportuneTimeToDisplayWelcomeView(done) ?: done()
    }

    fun showPrivacyPolicy() {
        privacyPolicyPresenter?.showPrivacyPolicy()
    }

    /** The e-edition reader's zoom follows the device's font scale, set in its display settings. */
    fun showDisplaySettings() {
        // Does nothing after invalidate, since activity is then null.
        activity?.startActivity(Intent(Settings.ACTION_DISPLAY_SETTINGS))
    }

    fun showModalSignInView(params: Map<String, Any?>, articleContext: ArticleContext? = null) {
        // Copied to a local so the var can be smart-cast.
        val activity = activity
        // OAuth2 login needs an activity; after invalidate this falls back to the sign-in page
        // presenter.
        if (oauth2LoginManager != null && activity != null) {
            oauth2LoginManager.login(activity)
            return
        }
        signInPresenter?.presentView(articleContext, injection(params))
    }

    fun showModalSignInView(reason: Edition, graphExtras: Map<String, Any?>, message: String?) {
        val activity = activity
        if (oauth2LoginManager != null && activity != null) {
            oauth2LoginManager.login(activity)
            return
        }
        // Null values are dropped and others become strings, and message is added under "message",
        // replacing any such key. {"page" to 3, "x" to null} with message "Hi" gives {"page": "3",
        // "message": "Hi"}.
        val extras = graphExtras.mapNotNull { (k, v) -> v?.let { k to it.toString() } }.toMap() + listOfNotNull(message?.let { "message" to it })
        signInPresenter?.presentView(injectionContext = PurchaseFlowViewPresenter.InjectionContextEdition(reason, extras))
    }

    fun showModalRegisterUserView(params: Map<String, Any?>, articleContext: ArticleContext? = null) {
        registerPresenter?.presentView(articleContext, injection(params))
    }

    fun showIapPaywallView(params: Map<String, Any?>) {
        paywallPresenter?.presentView(injectionContext = injection(params))
    }

    override fun showPaywallViewIfNeeded(edition: Edition, params: Map<String, String>, requestCompletable: RequestCompletable?) {
        // With an issue metadata URL in the appconfig, the issue metadata presenter is used; if it
        // is null, the paywall presenter is used instead.
        val presenter = if (userProfile.appConfig?.editionsIssueMetadataUrl != null) issueMetadataPresenter ?: paywallPresenter else paywallPresenter
        presenter?.presentView(
            injectionContext = PurchaseFlowViewPresenter.InjectionContextEdition(edition, params),
            requestCompletable = requestCompletable,
        )
    }

    /** A paywall page of the asset pack chosen for the failure (error asset mapping). */
    fun showPaywallWithInitialAsset(edition: Edition, assetFile: AssetPackHtmlFile): Boolean {
        // Without a factory it returns false, even for the sign-in and register assets.
        val factory = iapPaywallViewPresenterFactory ?: return false
        // Only a File asset continues to the factory; the other cases return whether their
        // presenter existed and was asked to present.
        val assetName = (assetFile as? AssetPackHtmlFile.File)?.filename ?: when (assetFile) {
            AssetPackHtmlFile.SignInScreen -> return signInPresenter?.presentView(
                injectionContext = PurchaseFlowViewPresenter.InjectionContextEdition(edition),
            ) != null
            AssetPackHtmlFile.Register -> return registerPresenter?.presentView(
                injectionContext = PurchaseFlowViewPresenter.InjectionContextEdition(edition),
            ) != null
            else -> return paywallPresenter?.presentView(
                injectionContext = PurchaseFlowViewPresenter.InjectionContextEdition(edition),
            ) != null
        }
        // A new presenter is built from the asset on each call, running in scope.
        factory.presenterFromAsset(assetName, scope).presentView(injectionContext = PurchaseFlowViewPresenter.InjectionContextEdition(edition))
        return true
    }

    /** Opens the edition in the reader without showing its tab. */
    fun openIssueBookmark(openingInfo: EditionOpeningInfo) {
        // Runs in scope and stops quietly when the editions standalone or the edition is
        // unavailable.
        scope.launch {
            val standalone = Provider.editionsStandalone.get() ?: return@launch
            val edition = getEditionUpdatingFeedIfNeeded(standalone, openingInfo) ?: return@launch
            standalone.editionTapHandler.handleTap(edition, openingInfo.page)
        }
    }

    fun showPushNotificationSettingsUI() {
        // A second call while the overlay is open is ignored.
        if (pushSettingsFragment != null) return
        val fragment = PushNotificationSettingsFragment.newInstance()
        pushSettingsFragment = fragment
        fragmentPresenter?.presentFragmentAsOverlay(fragment, PUSH_SETTINGS_TAG)
    }

    fun closePushNotificationSettingsUI() {
        // The field is cleared even when no fragment presenter is left to close the overlay.
        pushSettingsFragment?.let { fragmentPresenter?.closeFragment(it) }
        pushSettingsFragment = null
    }

    fun closeFragment(fragment: Fragment) {
        fragmentPresenter?.closeFragment(fragment)
    }

    /**
     * After this, display settings do nothing, sign-in falls back to its page presenter, and
     * fragment calls do nothing.
     */
    fun invalidate() {
        fragmentPresenter = null
        activity = null
        pushSettingsFragment = null
    }

    /**
     * Null values are dropped and the rest become strings via toString.
     */
    private fun injection(params: Map<String, Any?>) =
        PurchaseFlowViewPresenter.InjectionContextDefault(params.mapNotNull { (k, v) -> v?.let { k to it.toString() } }.toMap())

    private companion object {
        const val PUSH_SETTINGS_TAG = "PushNotificationSettings"
    }
}
