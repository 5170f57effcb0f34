package fi.selbenix.maggio.library

import android.content.SharedPreferences
import fi.selbenix.common.analytics.AppInstallIdentifier
import fi.selbenix.common.coroutines.UrlAsyncFactory
import fi.selbenix.common.interfaces.AppdataNetworking
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.maggio.library.assetpacks.AssetPackProvider
import fi.selbenix.maggio.library.localnews.LocalNewsFeedIdListManager
import fi.selbenix.maggio.library.news.LocalAssetUrlInterceptor
import fi.selbenix.maggio.library.news.NewsArticleHttpUrlFactory
import fi.selbenix.maggio.library.notifications.NotificationsManager
import fi.selbenix.maggio.library.notifications.PushNotificationConfigProvider
import fi.selbenix.maggio.library.paywall.AssetPackHtmlProvider
import fi.selbenix.maggio.library.ui.FrontSectionChangeNotifier
import fi.selbenix.maggio.library.ui.RemoteDataUpdateCoordinator
import fi.selbenix.maggio.library.ui.ScreenTracker
import fi.selbenix.maggio.library.util.ForegroundToastPoster
import fi.selbenix.maggio.library.util.LocaleContext

/**
 * The services of the process, built once by LibraryApplication.onCreate before any appconfig
 * exists.
 */
class StaticProvider internal constructor(
    val appInstallIdentifier: AppInstallIdentifier,
    val launchLogListener: AppLaunchLogForwarder,
    val appdataNetworking: AppdataNetworking,
    val assetPackHtmlProvider: AssetPackHtmlProvider,
    val assetPackProvider: AssetPackProvider,
    val frontSectionChangeNotifier: FrontSectionChangeNotifier,
    val globalPreferences: SharedPreferences,
    val localeContext: LocaleContext,
    val localNewsFeedIdListManager: LocalNewsFeedIdListManager,
    val nativeRequestQueue: IUrlDownloadQueue,
    val notificationsManager: NotificationsManager,
    val pushNotificationConfigProvider: PushNotificationConfigProvider,
    val remoteDataUpdateCoordinator: RemoteDataUpdateCoordinator,
    val screenTracker: ScreenTracker,
    val standaloneState: StandaloneState,
    val toastPoster: ForegroundToastPoster,
    val urlAsyncFactory: UrlAsyncFactory,
    val userProfile: UserProfile,
    internal val urlInterceptor: LocalAssetUrlInterceptor,
    val newsArticleHttpUrlFactory: NewsArticleHttpUrlFactory,
)
