/*
 * Maps each settings button to its action. Most buttons call the navigation coordinator, the news
 * cache or the purchase restorer. Some present a fragment on the last fragment presenter. Link
 * buttons go through openUrl, which tries an in-app universal link before the external browser.
 * Both debug info buttons read the app info text at the moment of the tap. A separate object
 * writes the analytics event for opening the settings.
 */
package fi.selbenix.maggio.library.ui

import android.app.Activity
import android.content.Intent
import androidx.appcompat.app.AlertDialog
import fi.selbenix.common.CommonIntentLauncher
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.billing.operations.IapRestorer
import fi.selbenix.maggio.library.event.onSettingsExternalLinkTapped
import fi.selbenix.maggio.library.news.cache.SettingsNewsCache
import fi.selbenix.maggio.library.util.IUniversalLinkOpener
import fi.selbenix.maggio.library.util.LocaleContext

/**
 * Does what a settings button stands for.
 */
class SettingsPageInteractor(
    private val activity: Activity,
    private val newsCache: SettingsNewsCache?,
    private val localeContext: LocaleContext,
    private val navigationCoordinator: NavigationCoordinator,
    private val universalLinkOpener: IUniversalLinkOpener,
    private val iapRestorer: IapRestorer,
) {
    fun onButtonTapped(button: SettingsButton) {
        // The news cache buttons do nothing when the page has no cache, and the app version button
        // does nothing here. The delete-account URL has its {{token}} placeholder replaced by the
        // user's token, or the placeholder is removed when the profile has no token.
        when (button) {
            is SettingsButton.SignIn -> navigationCoordinator.showModalSignInView(emptyMap())
            is SettingsButton.SignOut -> LogOutInteractor().logOut(true)
            is SettingsButton.Register -> navigationCoordinator.showModalRegisterUserView(emptyMap())
            is SettingsButton.RestorePurchases -> iapRestorer.restorePurchases()
            is SettingsButton.Asset -> Provider.fragmentPresenter.last {
                // When no presenter is given, the asset page is not shown.
                it?.presentFragment(AssetWebViewFragment.create(button.asset), "settings asset")
            }
            is SettingsButton.ExternalUrl -> openUrl(button.url)
            is SettingsButton.DeleteAccount -> openUrl(
                button.urlTemplate.replace("{{token}}", Provider.static.userProfile.distfreeToken.orEmpty()),
            )
            is SettingsButton.DisplaySettings -> navigationCoordinator.showDisplaySettings()
            is SettingsButton.ManagePushNotifications -> navigationCoordinator.showPushNotificationSettingsUI()
            is SettingsButton.ManagePrivacyPolicyConsent -> navigationCoordinator.showPrivacyPolicy()
            is SettingsButton.StartOfflineNewsDownload -> newsCache?.startCaching()
            is SettingsButton.CancelNewsDownload -> newsCache?.cancelCaching()
            is SettingsButton.DeleteNewsCache -> newsCache?.deleteCache()
            is SettingsButton.ShowDebugInfo -> AlertDialog.Builder(activity)
                .setTitle(button.title)
                .setMessage(debugInfo())
                .setPositiveButton(android.R.string.ok, null)
                .show()
            is SettingsButton.SendDebugInfo -> activity.startActivity(
                Intent.createChooser(
                    Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, debugInfo()),
                    button.title,
                ),
            )
            is SettingsButton.OpenDevelopmentScreen -> Provider.fragmentPresenter.last {
                it?.presentFragment(SettingsDevelopmentScreenFragment(), "settings development screen")
            }
            is SettingsButton.AppVersion -> Unit
        }
    }

    /**
     * Empty text when the app info provider is not available, so the dialog and the share sheet
     * still open.
     */
    private fun debugInfo(): String = Provider.async?.appInfoProvider?.appInfo() ?: ""

    /** A link of the app itself opens in the app; others in the browser. */
    private fun openUrl(url: String) {
        // The tap is reported for every link, before it is known where the link will open.
        onSettingsExternalLinkTapped(url)
        if (universalLinkOpener.isUniversalLink(url)) {
            // When the app cannot open the link itself, the callback sends the same URL to the
            // external browser instead.
            universalLinkOpener.tryToOpenUniversalLink(url, NavigationSource.UniversalLink, null) { opened ->
                if (!opened) CommonIntentLauncher.openUrlInExternalBrowser(url, activity)
            }
        } else {
            CommonIntentLauncher.openUrlInExternalBrowser(url, activity)
        }
    }
}

object SettingsPageAnalyticsHelper {
    fun onUserOpenedSettings() {
        fi.selbenix.maggio.library.event.LibraryAnalytics.write(fi.selbenix.common.analytics.Event.create("Settings Opened"))
    }
}
