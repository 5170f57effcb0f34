/*
 * Turns the extras of an incoming intent into navigation. It calls back into the host through the
 * goToTab, openSection and openAsset lambdas, and through the activity's IUniversalLinkOpener for
 * links it cannot route. Each kind of extra is handled on its own, so one intent may trigger
 * several actions in this order: tab, asset, section, external page, unrouted link, e-edition,
 * then article. When the intent comes from a push message, the tap is reported to analytics.
 * Afterwards the extras are cleared and the push registration is refreshed.
 */
package fi.selbenix.maggio.library.notifications

import android.app.Activity
import android.content.Intent
import android.os.Build
import fi.selbenix.common.CommonIntentLauncher
import fi.selbenix.common.Log
import fi.selbenix.common.notifications.NotificationAlertDescription
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.analytics.PushArticleTapInfo
import fi.selbenix.maggio.library.analytics.userDidTapAPushNotification
import fi.selbenix.maggio.library.news.NewsArticleOpener
import fi.selbenix.maggio.library.news.PushNewsArticleProvider
import fi.selbenix.maggio.library.news.remote.NewsRemoteArticlePresenter
import fi.selbenix.maggio.library.ui.IntentSource
import fi.selbenix.maggio.library.ui.NavigationSource
import fi.selbenix.maggio.library.ui.KEY_SECTION_ASSET_NAME
import fi.selbenix.maggio.library.ui.KEY_SECTION_URL_DATA
import fi.selbenix.maggio.library.ui.KEY_SOURCE
import fi.selbenix.maggio.library.ui.KEY_TAB_ID
import fi.selbenix.maggio.library.ui.KEY_UNHANDLED_UNIVERSAL_LINK
import fi.selbenix.maggio.library.ui.editions.EditionOpeningInfo
import fi.selbenix.maggio.library.util.IUniversalLinkOpener
import fi.selbenix.maggio.library.util.UniversalLinkParserResult

/**
 * Acts on the intent LibraryActivity was opened with (see intentWithExtras): a push message's or
 * link's article, tab, section, asset page or e-edition, or a page for the browser.
 */
class IntentChecker(
    private val activity: Activity,
    private val newsArticleProvider: PushNewsArticleProvider?,
    private val userProfile: UserProfile,
    private val notificationsManager: NotificationsManager,
    private val goToTab: (String) -> Unit,
    private val openSection: (UniversalLinkParserResult.SectionFrontUrl?) -> Unit,
    private val remoteArticlePresenter: NewsRemoteArticlePresenter?,
    private val openAsset: (String) -> Unit,
) {
    fun checkIntent(intent: Intent) {
        val extras = intent.extras ?: return
        // A push message puts its description parcel under this key, so its presence marks the
        // intent as coming from a notification.
        val fromNotification = extras.containsKey("notification_description")
        extras.getString(KEY_TAB_ID)?.let(goToTab)
        extras.getString(KEY_SECTION_ASSET_NAME)?.let(openAsset)
        sectionUrl(intent)?.let(openSection)
        extras.getString("external-browser-url")?.let { CommonIntentLauncher.openUrlInExternalBrowser(it, activity) }
        // A link the start could not route (sign-in, registration, purchase pages) goes to the activity's opener.
        extras.getString(KEY_UNHANDLED_UNIVERSAL_LINK)?.let { url ->
            (activity as? IUniversalLinkOpener)?.tryToOpenUniversalLink(url, NavigationSource.UniversalLink, null) { opened ->
                if (!opened) Log.warn("Link not handled by the app: $url")
            }
        }

        // Reading with get and toString accepts the page whether it was stored as a number or as
        // text; any other value becomes null.
        val page = extras.get("issue-page")?.toString()?.toIntOrNull()
        val guid = extras.getString("issue-guid")
        val title = extras.getString("issue-title")
        val productTag = extras.getString("issue-product-tag")
        // A guid takes precedence over a title with a product tag; with neither, no edition opens.
        when {
            guid != null -> EditionBookmarkOpener().openIssue(EditionOpeningInfo.Id(guid, page))
            title != null && productTag != null -> EditionBookmarkOpener().openIssue(EditionOpeningInfo.Title(title, productTag, page))
        }

        val articleId = extras.getString("publisher-item-id")
        val provider = newsArticleProvider
        // Without a provider, an article id falls through to the else branch, the same as an
        // intent that has no article id.
        if (articleId != null && provider != null) {
            val opener = IntentArticleOpener(activity, NewsArticleOpener(provider, userProfile, activity, remoteArticlePresenter))
            opener.openArticleFromIntent(intent) { success ->
                if (fromNotification) {
                    userDidTapAPushNotification(PushArticleTapInfo(articleId, success, notificationData(intent)))
                }
            }
        } else if (fromNotification && extras.get(KEY_SOURCE) == IntentSource.NOTIFICATION) {
            userDidTapAPushNotification(null)
        }
        // The intent is acted on once, also when the activity is created again with it.
        intent.replaceExtras(null as android.os.Bundle?)
        // Runs on every call that gets past the null-extras check.
        notificationsManager.updateRegistration()
    }

    /**
     * Gives an empty map when the intent carries no description.
     */
    private fun notificationData(intent: Intent): Map<String, String> = description(intent)?.data ?: emptyMap()

    /**
     * On API 33 and later the class-typed getParcelableExtra is used, because the untyped one is
     * deprecated there.
     */
    @Suppress("DEPRECATION")
    private fun description(intent: Intent): NotificationAlertDescription? =
        if (Build.VERSION.SDK_INT >= 33) intent.getParcelableExtra("notification_description", NotificationAlertDescription::class.java)
        else intent.getParcelableExtra("notification_description")

    @Suppress("DEPRECATION")
    private fun sectionUrl(intent: Intent): UniversalLinkParserResult.SectionFrontUrl? =
        if (Build.VERSION.SDK_INT >= 33) intent.getParcelableExtra(KEY_SECTION_URL_DATA, UniversalLinkParserResult.SectionFrontUrl::class.java)
        else intent.getParcelableExtra(KEY_SECTION_URL_DATA)
}
