/*
 * Builds the app's runtime services from an AppConfig at launch and reacts to later foreground and
 * background changes. init gets the app set identifier and an ad manager, then
 * configureDependencies creates entitlements, consent, login, analytics, news feeds and caches,
 * paywall, bookmarks, editions and books in dependency order. The result is published as an
 * AsyncProvider in both this.asyncProvider and Provider.async. init then suspends on
 * waitForAppLaunchEntitlementsRefresh before declaring the app ready. Rx subscriptions share one
 * CompositeDisposable and coroutines use the injected scope; invalidate tears both down, after
 * which the instance cannot be restarted.
 */
package fi.selbenix.maggio.library

import android.app.Application
import android.content.SharedPreferences
import android.text.format.DateFormat
import fi.selbenix.Richie
import fi.selbenix.ads.AdManager
import fi.selbenix.booklibraryui.BookLibraryController
import fi.selbenix.common.ApplicationLifecycle
import fi.selbenix.common.CommonIntentLauncher
import fi.selbenix.common.Helpers
import fi.selbenix.common.JsonSerialization
import fi.selbenix.common.Log
import fi.selbenix.common.NormalClock
import fi.selbenix.common.Optional
import fi.selbenix.common.UserAgent
import fi.selbenix.common.analytics.AppInstallIdentifier
import fi.selbenix.common.analytics.Event
import fi.selbenix.common.analytics.UrlAnalyticsDecoratorHolder
import fi.selbenix.common.appconfig.GsonProvider
import fi.selbenix.common.coroutines.UrlAsyncFactory
import fi.selbenix.common.interfaces.AnalyticsContextProvider
import fi.selbenix.common.interfaces.AnalyticsContextUpdater
import fi.selbenix.common.interfaces.AppdataNetworking
import fi.selbenix.common.networking.ImpressionBeaconPoster
import fi.selbenix.common.networking.NetworkStateProvider
import fi.selbenix.common.playservices.AppSetIdProvider
import fi.selbenix.common.playservices.AppSetInfo
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentInterface
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentListener
import fi.selbenix.common.rx.UrlSingleFactory
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.isCompleted
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.rx.valueOrThrow
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.common.sharedstate.SharedStateStorage
import fi.selbenix.common.ui.ScaledImageUrlProvider
import fi.selbenix.common.urldownload.CronetFactory
import fi.selbenix.common.urldownload.URLDownloadQueue
import fi.selbenix.common.utils.Tuple4
import fi.selbenix.common.webview.CustomWebViewUserAgentHolder
import fi.selbenix.maggio.library.ads.AdViewProviderRegistry
import fi.selbenix.maggio.library.ads.configureBannerAdProviders
import fi.selbenix.maggio.library.analytics.AnalyticsSessionIdCoordinator
import fi.selbenix.maggio.library.analytics.PreviousScreenAnalyticsDataTracker
import fi.selbenix.maggio.library.analytics.ScreenIdCoordinator
import fi.selbenix.maggio.library.assetpacks.AssetPackProvider
import fi.selbenix.maggio.library.billing.PurchaseManagerFactory
import fi.selbenix.maggio.library.bookmarks.BookmarksProvider
import fi.selbenix.maggio.library.bookmarks.configureBookmarks
import fi.selbenix.maggio.library.books.BooksGateway
import fi.selbenix.maggio.library.books.BooksResourceProvider
import fi.selbenix.maggio.library.books.BooksTokenProvider
import fi.selbenix.maggio.library.bookshelflist.ListAPI
import fi.selbenix.maggio.library.bookshelflist.ListAPICache
import fi.selbenix.maggio.library.bookshelflist.ListAPINetworking
import fi.selbenix.maggio.library.bookshelflist.ListAPIParser
import fi.selbenix.maggio.library.bookshelflist.ListAPIService
import fi.selbenix.maggio.library.editions.EditionsDownloadFailurePaywallPresenter
import fi.selbenix.maggio.library.editions.EditionsStandalone
import fi.selbenix.maggio.library.editions.EditionsTokenProvider
import fi.selbenix.maggio.library.entitlements.DistFreeTokenGateway
import fi.selbenix.maggio.library.entitlements.EntitlementsAnalyticsDataStore
import fi.selbenix.maggio.library.entitlements.EntitlementsEndpoint
import fi.selbenix.maggio.library.entitlements.EntitlementsProvider
import fi.selbenix.maggio.library.entitlements.PurchaseInfoProvider
import fi.selbenix.maggio.library.entitlements.PurchaseInfoProviderImpl
import fi.selbenix.maggio.library.entitlements.TokenGateway
import fi.selbenix.maggio.library.entitlements.UserProfilePurchasedProductsGateway
import fi.selbenix.maggio.library.event.ActivityLoggersCreator
import fi.selbenix.maggio.library.event.LibraryAnalytics
import fi.selbenix.maggio.library.event.LibraryEventLoggersCreator
import fi.selbenix.maggio.library.event.registerFirstLaunchIfNeeded
import fi.selbenix.maggio.library.io.AuthorizationTokenRefresher
import fi.selbenix.maggio.library.io.model.AppConfig
import fi.selbenix.maggio.library.io.model.OAuth2Config
import fi.selbenix.maggio.library.login.LoginStateProvider
import fi.selbenix.maggio.library.login.oauth2.OAuth2LoginManager
import fi.selbenix.maggio.library.login.oauth2.OAuth2TokenProvider
import fi.selbenix.maggio.library.model.AppDebugInfoProvider
import fi.selbenix.maggio.library.model.TabGroupConfig
import fi.selbenix.maggio.library.model.createPrivacyPolicyConsent
import fi.selbenix.maggio.library.n3k.DriverFactory
import fi.selbenix.maggio.library.n3k.FeedStylingController
import fi.selbenix.maggio.library.n3k.FeedStylingControllerProvider
import fi.selbenix.maggio.library.n3k.LayoutSpecProvider
import fi.selbenix.maggio.library.n3k.SavedArticles
import fi.selbenix.maggio.library.n3k.TypefaceMetrics
import fi.selbenix.maggio.library.news.DateFormatter
import fi.selbenix.maggio.library.news.FeedTransformer
import fi.selbenix.maggio.library.news.MergeAssetAccess
import fi.selbenix.maggio.library.news.MergeCallerFactory
import fi.selbenix.maggio.library.news.NewsArticle
import fi.selbenix.maggio.library.news.NewsArticleDateFormatter
import fi.selbenix.maggio.library.news.NewsArticleFeedArticle
import fi.selbenix.maggio.library.news.NewsFeedProvider
import fi.selbenix.maggio.library.news.NewsFeedProviderFactory
import fi.selbenix.maggio.library.news.NewsFeedsUpdater
import fi.selbenix.maggio.library.news.NewsFeedsUpdatesObserver
import fi.selbenix.maggio.library.news.NewsNetworking
import fi.selbenix.maggio.library.news.NewsNetworkingArticleData
import fi.selbenix.maggio.library.news.analytics.NewsArticleAnalyticsDataAggregator
import fi.selbenix.maggio.library.news.cache.ManualNewsOfflinePrecacher
import fi.selbenix.maggio.library.news.cache.NewsCache
import fi.selbenix.maggio.library.news.cache.NewsCacheDatabase
import fi.selbenix.maggio.library.news.cache.SectionSavedArticlesCacher
import fi.selbenix.maggio.library.news.cache.SettingsNewsCache
import fi.selbenix.maggio.library.news.cache.maxScreenSizeForNewsCache
import fi.selbenix.maggio.library.news.cache.vacuumNewsCache
import fi.selbenix.maggio.library.news.configuration.NewsFeedClientConfiguration
import fi.selbenix.maggio.library.news.configuration.NewsFeedMergeConfiguration
import fi.selbenix.maggio.library.news.savedarticles.SavedArticlesRelatedFeedsUpdater
import fi.selbenix.maggio.library.news.savedarticles.SavedArticlesService
import fi.selbenix.maggio.library.notifications.FirebaseTokenUpdateListener
import fi.selbenix.maggio.library.notifications.NotificationUtils
import fi.selbenix.maggio.library.notifications.NotificationsManager
import fi.selbenix.maggio.library.paywall.AccessLevelAnalytics
import fi.selbenix.maggio.library.paywall.NewsPaywall
import fi.selbenix.maggio.library.reviews.ReviewPromptManager
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.LogOutInteractor
import fi.selbenix.maggio.library.ui.RemoteDataUpdateCoordinator
import fi.selbenix.maggio.library.ui.ScreenTracker
import fi.selbenix.maggio.library.util.AdsPrivateApi
import fi.selbenix.maggio.library.util.ForegroundToastPoster
import fi.selbenix.maggio.library.util.LocaleContext
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.SingleSubject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import org.chromium.net.CronetEngine
import java.io.File
import java.net.URL
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * Every constructor dependency is held for the lifetime of the instance. launchLogListener is
 * exposed as a Java field because other code reads it directly and it also feeds
 * firebaseTokenUpdateListener.
 */
internal class StandaloneApp(
    private val application: Application,
    private val applicationLifecycle: ApplicationLifecycle,
    private val appConfig: AppConfig,
    private val scope: CoroutineScope,
    private val userProfile: UserProfile,
    private val notificationsManager: NotificationsManager,
    private val sharedPreferences: SharedPreferences,
    private val appdataNetworking: AppdataNetworking,
    private val urlAsyncFactory: UrlAsyncFactory,
    private val toastPoster: ForegroundToastPoster,
    private val appInstallIdentifier: AppInstallIdentifier,
    private val localeContext: LocaleContext,
    private val remoteDataUpdateCoordinator: RemoteDataUpdateCoordinator,
    private val screenTracker: ScreenTracker,
    private val cronetEngine: CronetEngine,
    @JvmField
    val launchLogListener: AppLaunchLogForwarder,
    private val appState: StandaloneState,
    private val assetPackProvider: AssetPackProvider,
    private val sdkFactory: Richie,
) {
    /**
     * Shares the launch log listener with this class; init subscribes to its ensureFirebaseId
     * result and refreshes notification registration when that succeeds.
     */
    @JvmField
    val firebaseTokenUpdateListener = FirebaseTokenUpdateListener(sharedPreferences, launchLogListener)

    /**
     * Consulted only by onAppToForeground, which skips all remote refresh work when no internet
     * connection is reported.
     */
    private val networkStateProvider = NetworkStateProvider(application)

    /**
     * Completes at most once, through appLaunchEntitlementsRefreshCompleted. That happens when no
     * entitlements URL is configured, on the first entitlementsUpdate emission, or when the launch
     * refresh call returns false. init suspends on it before the app is marked ready.
     */
    @JvmField
    val waitForAppLaunchEntitlementsRefresh: SingleSubject<Unit> = SingleSubject.create()

    /**
     * Handed to consumers through the AsyncProvider; feedsUpdated is fired only after foreground
     * refreshes, not after the launch refresh.
     */
    private val newsFeedsUpdatedNotifier = NewsFeedsUpdatedNotifier()
    /**
     * Shared by the launch refresh and the foreground refresh; each caller passes a completion
     * block that closes the RemoteDataUpdateCoordinator bracket it opened.
     */
    private val newsFeedsUpdater = NewsFeedsUpdater(userProfile, sharedPreferences)
    /**
     * One bag for every Rx subscription made here, and also handed to the paywall, saved-articles,
     * news-feed and access-level components. invalidate disposes it once; by RxJava rules,
     * anything added to a disposed CompositeDisposable is disposed immediately.
     */
    private val disposeBag = CompositeDisposable()
    /**
     * Null until configureDependencies returns inside init, so updateSavedArticles and the
     * entitlements refresh in onAppToForeground do nothing before that point.
     */
    private var asyncProvider: AsyncProvider? = null

    /**
     * One instance is passed to the event loggers, both feed transformers, the news driver factory
     * and the AsyncProvider, so they all read and write the same shared state.
     */
    private val sharedStateStorage = SharedStateStorage()

    /**
     * Replaced in configureNewsNetworking, which stops the previous instance first; invalidate
     * stops it and drops it.
     */
    private var newsOfflinePrecacher: SectionSavedArticlesCacher? = null
    /**
     * Once created, this instance is reused on later configureEditions calls instead of building a
     * new one; foreground refreshes call updateFeed on it.
     */
    private var editionsStandalone: EditionsStandalone? = null
    /**
     * Set as a side effect of configureReviewPromptManager, so onAppLaunched can report the launch
     * to its tracker.
     */
    private var reviewPromptManager: ReviewPromptManager? = null
    /**
     * Keeps the updater built from the saved-articles list reachable while the app runs;
     * invalidate drops the reference.
     */
    private var savedArticlesRelatedFeedsUpdater: SavedArticlesRelatedFeedsUpdater? = null
    /**
     * Kept only so invalidate can shut down the news feed download queue created in
     * configureNewsFeedProviderFactory.
     */
    private var newsFeedQueue: URLDownloadQueue? = null
    /**
     * False until the first onAppToForeground call. That first call only sets the flag, because
     * init has already done the launch-time refresh.
     */
    private var appLaunched: Boolean = false
    /**
     * Holds the consent listener registered in configureAnalytics; invalidate clears the field.
     */
    private var privacyPolicyConsentListener: PrivacyPolicyConsentListener? = null

    /**
     * entitlementsUpdate can emit many times, and the false-refresh path can also call this. The
     * isCompleted guard makes sure the REFRESH_ENTITLEMENTS step is logged once and the subject
     * receives onSuccess only once.
     */
    private fun appLaunchEntitlementsRefreshCompleted() {
        if (!waitForAppLaunchEntitlementsRefresh.isCompleted()) {
            launchLogListener.onStepCompleted(LaunchCompletedSteps.REFRESH_ENTITLEMENTS.value)
            waitForAppLaunchEntitlementsRefresh.onSuccess(Unit)
        }
    }

    /**
     * Returns null when there is no entitlements provider, that is, when no entitlements URL is
     * configured. A null paywall is passed through unchanged.
     */
    private fun configureAccessLevelAnalytics(
        entitlementsProvider: EntitlementsProvider?,
        paywall: NewsPaywall?,
    ): AccessLevelAnalytics? {
        return entitlementsProvider?.let { entitlementsProvider1 ->
            AccessLevelAnalytics(
                entitlements = entitlementsProvider1,
                newsPaywall = paywall,
                disposeBag = disposeBag,
            )
        }
    }

    /**
     * Reuses the manager already stored in Provider.adManager or creates one through Richie.ads()
     * and stores it. init wraps this call in performWithRetry, so a thrown error here is retried
     * every five seconds instead of failing the launch.
     */
    private suspend fun configureAdManager(): AdManager {
        return Provider.adManager.get() ?: Richie.ads().also { Provider.adManager.set(it) }
    }

    /**
     * Creates the event loggers, with their own upload queue, the activity logger factory, the
     * screen-id wiring and the CCPA attribute. It returns the four objects that
     * configureDependencies spreads into the AsyncProvider. Both consent provider lambdas capture
     * the same consent object, which may be null.
     */
    private fun configureAnalytics(
        appSetInfo: AppSetInfo,
        loginStateProvider: LoginStateProvider,
        privacyPolicyConsent: PrivacyPolicyConsentInterface?,
    ): Tuple4<AnalyticsContextProvider, AnalyticsContextUpdater, ActivityLoggersCreator, PreviousScreenAnalyticsDataTracker> {
        // A missing user agent is reported as the literal "unknown", not null, so the loggers
        // always get a string.
        val (eventLoggers, analyticsContextProvider, analyticsContextUpdater) = LibraryEventLoggersCreator.createLoggers(
            application,
            appSetInfo,
            userProfile.httpAnalyticsConfiguration,
            URLDownloadQueue("Event logger queue", application),
            userAgent = UserAgent.getUserAgent(application) ?: "unknown",
            privacyPolicyConsentProvider = { privacyPolicyConsent },
            appInstallIdentifier = appInstallIdentifier,
            sharedStateStorage = sharedStateStorage,
        )

        // The URL analytics decorator must point at the same context provider the loggers use, so
        // decorated URLs and events carry matching context.
        UrlAnalyticsDecoratorHolder.configureUrlAnalyticsDecorator(analyticsContextProvider)

        val activityLoggersCreator = LibraryEventLoggersCreator.createActivityLoggersCreator(
            application,
            httpAnalyticsConfiguration = userProfile.httpAnalyticsConfiguration,
            privacyPolicyConsentProvider = { privacyPolicyConsent },
        )

        // The coordinator is registered with screenTracker and also given to LibraryAnalytics, so
        // screen changes reported by the tracker reach analytics events.
        val screenIdCoordinator = ScreenIdCoordinator()
        screenTracker.addListener(screenIdCoordinator)

        LibraryAnalytics.configure(
            loggers = eventLoggers,
            analyticsSessionIdCoordinator = AnalyticsSessionIdCoordinator(),
            screenIdCoordinator = screenIdCoordinator,
        )
        // Only a snapshot of the login state at configuration time is taken here.
        LibraryAnalytics.setSignedIn(loginStateProvider.isUserLoggedIn())

        // CCPAOptOut is true only when a consent object exists and its acceptedKeys list is empty.
        // With keys ["a"] it is false, and with no consent object it is false. On every policy
        // change the listener re-reads consent.acceptedKeys instead of using the callback
        // argument.
        privacyPolicyConsent?.let { consent ->
            val listener = object : PrivacyPolicyConsentListener {
                private fun sendUpdates() {
                    LibraryAnalytics.addExternalAttributes(mapOf("CCPAOptOut" to consent.acceptedKeys.isEmpty()))
                }

                override fun onPrivacyPolicyChanged(iabString: String, usString: String, acceptedKeys: List<String>) {
                    sendUpdates()
                }
            }
            // The listener is stored before it is registered, so the field refers to exactly the
            // instance the consent object holds.
            privacyPolicyConsentListener = listener
            consent.addListener(listener)
            LibraryAnalytics.addExternalAttributes(
                mapOf("CCPAOptOut" to consent.acceptedKeys.isEmpty()),
            )
        } ?: run {
            LibraryAnalytics.addExternalAttributes(mapOf("CCPAOptOut" to false))
        }

        // The tracker writes through the LibraryAnalytics singleton configured above, so it must
        // be created after LibraryAnalytics.configure.
        val previousScreenAnalyticsDataTracker = PreviousScreenAnalyticsDataTracker(LibraryAnalytics)

        return Tuple4(
            analyticsContextProvider,
            analyticsContextUpdater,
            activityLoggersCreator,
            previousScreenAnalyticsDataTracker,
        )
    }

    /**
     * The user token is not known yet at this point; setUserTokenInAnalytics fills it in later
     * during init. signedIn is a snapshot of the login state at creation.
     */
    private fun configureAppInfoProvider(
        appSetInfo: AppSetInfo,
        loginStateProvider: LoginStateProvider,
        accessLevelAnalytics: AccessLevelAnalytics?,
    ): AppDebugInfoProvider {
        val userAgent = UserAgent.getUserAgent(application) ?: "unknown"
        val appInfoProvider = AppDebugInfoProvider(
            contextProvider = { application },
            userAgent = userAgent,
            appSetIdentifier = appSetInfo.identifier,
            userProfile = userProfile,
        )
        appInfoProvider.accessLevelAnalytics = accessLevelAnalytics
        appInfoProvider.signedIn = loginStateProvider.isUserLoggedIn()
        return appInfoProvider
    }

    /**
     * Has three outcomes. If Dependencies.hasBooks is set and a controller already exists, only
     * its token provider is swapped. If there is no books config, the stored controller is
     * cleared. Otherwise a new controller is built through sdkFactory, stored in Provider and
     * started. When hasBooks is false, an existing controller is not reused.
     */
    private suspend fun configureBooks(appConfig: AppConfig, entitlementsProvider: EntitlementsProvider?) {
        val isBooksButtonInDefault = Dependencies.hasBooks

        if (isBooksButtonInDefault) {
            val bookLibraryController = Provider.bookLibraryController.get()
            if (bookLibraryController != null) {
                bookLibraryController.updateTokenProvider(BooksTokenProvider(entitlementsProvider))
                return
            }
        }

        if (!appConfig.hasBooksConfig) {
            Provider.bookLibraryController.set(null)
            return
        }

        // The font provider is null when booksConfig is null.
        val offlineProvider = appConfig.booksConfig?.let { BooksResourceProvider(application, userProfile) }

        sdkFactory.books(
            tokenProvider = BooksTokenProvider(entitlementsProvider),
            fontProvider = offlineProvider,
        ).also {
            // The controller is stored before start is called, so anything that starts during
            // startup can already find it through Provider.bookLibraryController.
            Provider.bookLibraryController.set(it)
            it.start()
        }
    }

    /**
     * The order follows the data each step needs. Entitlements come first because login, saved
     * articles, news, paywall and the MRAID aggregator take them. Consent precedes login and
     * analytics. Analytics provides the context provider that news feeds need. Networking precedes
     * the paywall, whose article loader uses it. The paywall feeds access-level analytics, which
     * feeds appInfoProvider, which the review prompt needs. Any exception propagates to init,
     * because this call is not retried.
     */
    private suspend fun configureDependencies(
        appConfig: AppConfig,
        appSetInfo: AppSetInfo,
        adManager: AdManager,
    ): AsyncProvider {
        // Stores the identifier from this config. On later foregrounds, onAppToForeground passes
        // the current config's identifier to restartAppIfIdentifierHasChanged.
        AppUtils.saveForceForegroundRestartIdentifier(application, appConfig.forceForegroundRestartIdentifier)

        // May complete the launch wait immediately if no entitlements URL is configured; in that
        // case all three values are null.
        val (entitlementsProvider, tokenGateway, purchaseInfoProvider) = configureEntitlementsProvider(appConfig)

        val privacyPolicyConsent = configurePrivacyPolicyConsent(appConfig)

        val oAuth2LoginManager = setupOauth2Login(appConfig, privacyPolicyConsent)

        val loginStateProvider = configureLoginStateProvider(
            oAuth2LoginManager = oAuth2LoginManager,
            entitlementsProvider = entitlementsProvider,
        )

        // Null unless the bookshelf list config has a "saved-articles" list; every consumer below
        // accepts null.
        val savedArticlesService = configureSavedArticlesService(appConfig, entitlementsProvider)

        val (analyticsContextProvider, analyticsContextUpdater, activityLoggersCreator, previousScreenAnalyticsDataTracker) = configureAnalytics(
            appSetInfo = appSetInfo,
            loginStateProvider = loginStateProvider,
            privacyPolicyConsent = privacyPolicyConsent,
        )

        val (newsFeedProviderFactory, feedStylingControllerProvider) = configureNewsFeedProviderFactory(
            appConfig = appConfig,
            savedArticlesService = savedArticlesService,
            entitlementsProvider = entitlementsProvider,
            oAuth2LoginManager = oAuth2LoginManager,
            analyticsContextProvider = analyticsContextProvider,
            adManager = adManager,
        )

        val (newsCache, newsNetworking) = configureNewsNetworking(
            appConfig = appConfig,
            analyticsContextProvider = analyticsContextProvider,
            savedArticlesService = savedArticlesService,
            newsFeedProviderFactory = newsFeedProviderFactory,
        )

        val (newsPaywall, purchaseManagerFactory) = configurePaywall(
            appConfig = appConfig,
            entitlementsProvider = entitlementsProvider,
            newsNetworking = newsNetworking,
        )

        val bookmarksProvider = setupBookmarks()

        val paywallAdViewProviderRegistry: AdViewProviderRegistry = configureBannerAdProviders(
            appConfig = appConfig,
            privacyPolicyConsent = privacyPolicyConsent,
        )

        val appInfoProvider = configureAppInfoProvider(
            appSetInfo = appSetInfo,
            loginStateProvider = loginStateProvider,
            accessLevelAnalytics = configureAccessLevelAnalytics(
                entitlementsProvider = entitlementsProvider,
                paywall = newsPaywall,
            ),
        )

        val mraidContextInjectionForNews = configureMraidContextInjection(tokenGateway, privacyPolicyConsent, entitlementsProvider)

        val reviewPromptManager = configureReviewPromptManager(
            appConfig,
            appInfoProvider,
        )

        // init is called right after construction, so the provider is ready before it goes into
        // the AsyncProvider.
        val layoutSpecProvider = LayoutSpecProvider(appConfig, assetPackProvider).apply { init() }

        // These calls only cause side effects in fields or singletons. configureEditions and
        // configureBooks suspend, so the INIT_APP step is logged only after both finish.
        configureNotificationChannels()
        configureSavedArticlesRelatedFeedsUpdater(savedArticlesService)
        configureWebViewCustomWebUserAgent(appInfoProvider)
        configureGlobalUISettings(appConfig)
        configureEditions(appConfig, oAuth2LoginManager, entitlementsProvider, bookmarksProvider)
        configureBooks(appConfig, entitlementsProvider)

        launchLogListener.onStepCompleted(LaunchCompletedSteps.INIT_APP.value)
        return AsyncProvider(
            activityLoggersCreator = activityLoggersCreator,
            adViewProviderRegistry = paywallAdViewProviderRegistry,
            analyticsContextProvider = analyticsContextProvider,
            analyticsContextUpdater = analyticsContextUpdater,
            appInfoProvider = appInfoProvider,
            bookmarksProvider = bookmarksProvider,
            layoutSpecProvider = layoutSpecProvider,
            entitlementsProvider = entitlementsProvider,
            newsFeedProviderFactory = newsFeedProviderFactory,
            loginStateProvider = loginStateProvider,
            mraidContextInjection = mraidContextInjectionForNews,
            newsFeedsUpdatedNotifier = newsFeedsUpdatedNotifier,
            newsNetworking = newsNetworking,
            oauth2LoginManager = oAuth2LoginManager,
            paywall = newsPaywall,
            previousScreenAnalyticsDataTracker = previousScreenAnalyticsDataTracker,
            privacyPolicyConsent = privacyPolicyConsent,
            purchaseInfoProvider = purchaseInfoProvider,
            purchaseManagerFactory = purchaseManagerFactory,
            reviewPromptManager = reviewPromptManager,
            savedArticlesService = savedArticlesService,
            settingsNewsCache = newsCache,
            sharedStateStorage = sharedStateStorage,
            appConfig = appConfig,
            tokenGateway = tokenGateway,
            feedStylingControllerProvider = feedStylingControllerProvider,
        )
    }

    /**
     * Has three outcomes. An Editions instance already in Provider only gets a new token provider.
     * A disabled SDK or missing bookmarks clears Provider.editionsStandalone. Otherwise the
     * instance in the field is reused, or a new one is created and published. For example,
     * enabled, not yet set, with bookmarks present, leads to creation.
     */
    private suspend fun configureEditions(
        appConfig: AppConfig,
        oAuth2LoginManager: OAuth2LoginManager?,
        entitlementsProvider: EntitlementsProvider?,
        bookmarksProvider: BookmarksProvider?,
    ) {
        val isEditionsEnabled = appConfig.isEditionsSdkEnabled
        val isEditionsSetInDefault = Provider.editionsStandalone.isSet

        val editionsDownloadFailurePaywall = appConfig.editionsErrorAssetMapping
        val editionsOauthConfig = appConfig.oauth2Config

        // An already created instance only gets a new token provider. Editions need the bookmarks
        // service too.
        if (!isEditionsEnabled || isEditionsSetInDefault || bookmarksProvider == null) {
            if (isEditionsSetInDefault) {
                Provider.editionsStandalone.get()?.editions?.updateTokenProvider(
                    createTokenProvider(
                        editionsOauthConfig = editionsOauthConfig,
                        oAuth2LoginManager = oAuth2LoginManager,
                        entitlementsProvider = entitlementsProvider,
                    ),
                )
            } else {
                Provider.editionsStandalone.set(null)
            }
            return
        }

        val tokenProvider = createTokenProvider(
            editionsOauthConfig = editionsOauthConfig,
            oAuth2LoginManager = oAuth2LoginManager,
            entitlementsProvider = entitlementsProvider,
        )

        // Falls back to creation only when the field is null, so a second configuration pass keeps
        // the earlier instance and its original token provider.
        editionsStandalone = editionsStandalone
            ?: EditionsStandalone.create(
                richie = sdkFactory,
                tokenProvider = tokenProvider,
                application = application,
                userProfile = userProfile,
                paywallPresenter = EditionsDownloadFailurePaywallPresenter(editionsDownloadFailurePaywall),
                toastPoster = toastPoster,
                localeContext = localeContext,
                bookmarksProvider = bookmarksProvider,
            )
        Provider.editionsStandalone.set(editionsStandalone)
    }

    /**
     * Chooses OAuth2 tokens only when both arguments are present. In this class oAuth2LoginManager
     * exists only when appConfig.oauth2Config does, and the caller passes that same oauth2Config,
     * so both conditions hold or fail together. Otherwise tokens come from the entitlements
     * provider, which may itself be null.
     */
    private fun createTokenProvider(
        editionsOauthConfig: OAuth2Config?,
        oAuth2LoginManager: OAuth2LoginManager?,
        entitlementsProvider: EntitlementsProvider?,
    ): TokenProvider {
        return if (editionsOauthConfig != null && oAuth2LoginManager != null) {
            OAuth2TokenProvider(
                editionsDownloadToken = editionsOauthConfig.editionsDownloadToken,
                loginManager = oAuth2LoginManager,
                scope = scope,
            )
        } else {
            EditionsTokenProvider(
                entitlements = entitlementsProvider,
            )
        }
    }

    /**
     * Returns three nulls when no entitlements URL is configured, after first releasing the launch
     * wait so init does not block. Otherwise it wires the provider's update, analytics and 401
     * streams into disposeBag and starts a refresh that ignores expiry.
     */
    private fun configureEntitlementsProvider(appConfig: AppConfig): Triple<EntitlementsProvider?, TokenGateway?, PurchaseInfoProvider?> {
        val entitlementsUrl = appConfig.entitlementsUrl ?: run {
            appLaunchEntitlementsRefreshCompleted()
            return Triple(null, null, null)
        }

        UserProfilePurchasedProductsGateway.configure(userProfile)

        val defaultGson = GsonProvider.defaultGson
        val tokenGateway = DistFreeTokenGateway(userProfile)
        val entitlementsProvider = EntitlementsProvider(
            endpoint = EntitlementsEndpoint.create(entitlementsUrl, appConfig.entitlementsMethod),
            downloadFactory = urlAsyncFactory,
            tokenGateway = tokenGateway,
            purchasedProductsGateway = UserProfilePurchasedProductsGateway,
            gson = defaultGson,
            entitlementsAnalyticsDataStore = EntitlementsAnalyticsDataStore(
                context = application,
                gson = defaultGson,
            ),
            allowNetworkUpdate = {
                !appConfig.disableEntitlementsRefreshInBackground || !applicationLifecycle.appInBackground
            },
            scope = scope,
        )

        // Every update calls this, but only the first one completes the launch wait because of the
        // guard.
        entitlementsProvider.entitlementsUpdate.subscribeBy {
            appLaunchEntitlementsRefreshCompleted()
        }.disposeIn(disposeBag)

        entitlementsProvider.analyticsDataObservable.subscribeBy {
            LibraryAnalytics.addExternalAttributes(it)
        }.disposeIn(disposeBag)

        // An HTTP 401 from the entitlements endpoint forces a logout through LogOutInteractor; the
        // debug log records the reason.
        entitlementsProvider.unauthorizedResponseObservable.subscribeBy {
            LogOutInteractor().logOut(true)
            Log.debug {
                "Force logout because entitlements update got HTTP 401"
            }
        }.disposeIn(disposeBag)

        // Present only when the paywall configuration lists IAP products; it reads purchases from
        // the same gateway configured above.
        val purchaseInfoProvider = appConfig.paywallConfiguration?.iapProducts?.let {
            PurchaseInfoProviderImpl(
                purchasedProductsGateway = UserProfilePurchasedProductsGateway,
                iapProducts = it,
            )
        }

        // A false result releases the launch wait right away, instead of waiting for an
        // entitlementsUpdate emission.
        if (!entitlementsProvider.refreshEntitlementsIgnoringExpiry()) {
            appLaunchEntitlementsRefreshCompleted()
        }

        return Triple(entitlementsProvider, tokenGateway, purchaseInfoProvider)
    }

    /**
     * Without a configured tint colour the common intent launcher is left untouched. The colour is
     * resolved for the current theme once, at configuration time.
     */
    private fun configureGlobalUISettings(appConfig: AppConfig) {
        appConfig.colorsConfiguration?.libraryTintColor?.let {
            CommonIntentLauncher.configureCommonIntentLauncher(appTheme = it.colorForCurrentTheme(application))
        }
    }

    /**
     * Builds a provider with two possible token sources and adds the same login listener in both
     * cases. With OAuth2, each credentials change re-reads the access token into a shared flow.
     * Without it, each JWT emission from entitlements is forwarded. currentStoredToken supplies
     * the value at creation, because MutableSharedFlow() has no replay, and emissions made while
     * nothing collects are dropped.
     */
    private fun configureLoginStateProvider(
        oAuth2LoginManager: OAuth2LoginManager?,
        entitlementsProvider: EntitlementsProvider?,
    ): LoginStateProvider {
        return if (oAuth2LoginManager != null) {
            val accessTokenFlow = MutableSharedFlow<String?>()
            // The collection runs in scope, so it stops when invalidate cancels the scope.
            oAuth2LoginManager.credentialsDidChangeFlow
                .onEach { accessTokenFlow.emit(oAuth2LoginManager.getCurrentAccessToken()) }
                .launchIn(scope)

            LoginStateProvider(
                currentStoredToken = oAuth2LoginManager.getCurrentAccessToken(),
                tokenFlow = accessTokenFlow.asSharedFlow(),
                tokenProvider = oAuth2LoginManager::accessToken,
                userNameProvider = oAuth2LoginManager::getUserName,
                scope = scope,
            )
        } else {
            val jwtFlow = MutableSharedFlow<String?>()

            entitlementsProvider?.jwtObservable?.subscribeBy {
                // subscribeBy callbacks cannot suspend, so the emit is moved into a coroutine on
                // scope. The order of emissions then depends on how these coroutines are
                // scheduled.
                scope.launch {
                    jwtFlow.emit(it.value)
                }
            }?.disposeIn(disposeBag)

            // When entitlements are absent, the initial token, the token provider and the flow all
            // stay empty, and the user name comes from userProfile.
            LoginStateProvider(
                currentStoredToken = entitlementsProvider?.jwt,
                tokenFlow = jwtFlow.asSharedFlow(),
                tokenProvider = { entitlementsProvider?.jwt },
                userNameProvider = { userProfile.userName },
                scope = scope,
            )
        }.apply {
            this.addLoginStateListener(StandaloneAppLoginStateListener())
        }
    }

    /**
     * Returns an aggregator only when a token gateway exists, which in this class requires a
     * configured entitlements URL.
     */
    private fun configureMraidContextInjection(
        tokenGateway: TokenGateway?,
        privacyPolicyConsent: PrivacyPolicyConsentInterface?,
        entitlementsProvider: EntitlementsProvider?,
    ): NewsArticleAnalyticsDataAggregator? {
        return tokenGateway?.let {
            NewsArticleAnalyticsDataAggregator(
                it,
                privacyPolicyConsent,
                entitlementsProvider,
            )
        }
    }

    /**
     * Creates the news feed download queue, the page and feed lookups, the merge and transform
     * pipeline, and the styling controller factory. The queue is kept in a field so invalidate can
     * shut it down. The lookups close over the tab configurations read once here, so later profile
     * changes are not seen by this factory.
     */
    private fun configureNewsFeedProviderFactory(
        appConfig: AppConfig,
        savedArticlesService: SavedArticlesService?,
        entitlementsProvider: EntitlementsProvider?,
        oAuth2LoginManager: OAuth2LoginManager?,
        analyticsContextProvider: AnalyticsContextProvider,
        adManager: AdManager,
    ): Pair<NewsFeedProviderFactory, FeedStylingControllerProvider> {
        // Cronet disk cache of 100L * 1024 * 1024 = 104,857,600 bytes, stored under
        // cacheDir/news-feeds. The Long literal keeps the multiplication in Long.
        val newsFeedQueue = URLDownloadQueue(
            "news_feeds",
            application,
            cacheConfig = CronetFactory.CacheConfig(
                cacheDir = File(application.cacheDir, "news-feeds"),
                cacheSize = 100L * 1024 * 1024,
            ),
        )
        this.newsFeedQueue = newsFeedQueue

        // Deletes filesDir/maggionews on every call, before the factory is built.
        Helpers.deleteDirectory(File(application.filesDir, "maggionews"))

        val tabConfigurations = userProfile.tabConfigurations
        // Uses filesDir when DataStorage returns no directory for the profile's storage location.
        val appCacheDir = DataStorage.maggioNewsDir(application, userProfile.storageLocation)?.absolutePath ?: application.filesDir.absolutePath

        // Both page lookups return the first tab whose identifier matches, and null when there are
        // no tab configurations, no match, or no news feed config.
        fun getFeedUrlForPageIdentifier(pageIdentifier: String): String? {
            return tabConfigurations?.firstOrNull { it.identifier == pageIdentifier }?.newsFeedConfig?.url
        }

        fun getMergeConfigForPageIdentifier(pageIdentifier: String): NewsFeedMergeConfiguration? {
            return tabConfigurations?.firstOrNull { it.identifier == pageIdentifier }?.newsFeedConfig?.mergeConfig
        }

        // Matches on feed URL instead of identifier; if two tabs share a URL, the first tab's
        // config wins.
        fun getClientConfigForFeedUrl(feedUrl: String): NewsFeedClientConfiguration? {
            return tabConfigurations?.firstOrNull { it?.newsFeedConfig?.url == feedUrl }?.newsFeedConfig
        }

        // Collects the names of EDITABLE_FEED tab groups, for example groups [EDITABLE_FEED
        // "Mine", other "Top"] give ["Mine"]. The list is null when tabGroups is null.
        val customSectionsIds = appConfig.tabGroups
            ?.mapNotNull {
                when (it.type) {
                    TabGroupConfig.Type.EDITABLE_FEED -> it.name
                    else -> null
                }
            }

        val articleImpressionTrackingDelegate = ImpressionBeaconPoster.makeURLDownloading(newsFeedQueue)

        // Nothing subscribes until the Single is subscribed. singleOrError fails if the asset pack
        // observable completes without emitting.
        val singleAssetPackAccess = assetPackProvider.assetPackObservable
            .take(1)
            .singleOrError()
            .map { MergeAssetAccess.newWithAssetPack(it) }

        val newsFeedProviderFactory = NewsFeedProviderFactory(
            newsFeedQueue = newsFeedQueue,
            mraidContentProvider = { AdsPrivateApi.getMraidFile(adManager) },
            appCacheDir = appCacheDir,
            feedTransformer = appConfig.newsConfig?.feedFilterFunctionJs?.takeIf { it.isNotBlank() }
                ?.let { filterFunction ->
                    FeedTransformer(filterFunction, analyticsContextProvider, sharedStateStorage)
                },
            getFeedUrlForPageIdentifier = ::getFeedUrlForPageIdentifier,
            getMergeConfigForPageIdentifier = ::getMergeConfigForPageIdentifier,
            getClientConfigForFeedUrl = ::getClientConfigForFeedUrl,
            mergeCallerFactory = MergeCallerFactory(
                singleAssetPackAccess,
                scheduler = Schedulers.computation(),
                urlSingleFactory = UrlSingleFactory.make(newsFeedQueue),
            ),
            customSectionsIds = customSectionsIds,
            articleImpressionTrackingDelegate = articleImpressionTrackingDelegate,
            applicationLifecycle = applicationLifecycle,
            entitlementsProvider = entitlementsProvider,
            oAuth2LoginManager = oAuth2LoginManager,
            disposeBag = disposeBag,
            scope = scope,
            sharedStateStorage = sharedStateStorage,
        )

        // With a service, toggles go to the service and the list follows its articles. Without
        // one, an empty SavedArticles is used.
        val savedArticles = savedArticlesService?.let {
            SavedArticles(it.articles) { articleId -> it.toggleArticle(articleId) }
        } ?: SavedArticles()

        // The 24-hour preference is read once here, so a later change to the system clock format
        // is not reflected by this formatter.
        val dateFormatter = NewsArticleDateFormatter(
            dateFormatter = DateFormatter(DateFormat.is24HourFormat(application.applicationContext), localeContext),
            localeContext = localeContext,
        )

        val newsDriverFactory = DriverFactory(
            newsDateFormatter = dateFormatter,
            clock = NormalClock(),
            analyticsHandler = LibraryAnalytics,
            typefaceMetrics = TypefaceMetrics(),
            savedArticles = savedArticles,
            sharedStateStorage = sharedStateStorage,
        )

        // Every factory call builds a fresh FeedStylingController over the same driver factory.
        val feedStylingControllerProvider = FeedStylingControllerProvider().apply {
            factory = { FeedStylingController(factory = newsDriverFactory) }
        }
        return newsFeedProviderFactory to feedStylingControllerProvider
    }

    /**
     * Returns two nulls when there is no feed factory or no remote-articles base URL. The news
     * cache is fetched or created before the base URL check, so Provider.newsCache may be filled
     * even when nothing else is built. If createNewsCache yields null, networking is still
     * returned, but without a SettingsNewsCache.
     */
    private fun configureNewsNetworking(
        appConfig: AppConfig,
        analyticsContextProvider: AnalyticsContextProvider,
        savedArticlesService: SavedArticlesService?,
        newsFeedProviderFactory: NewsFeedProviderFactory?,
    ): Pair<SettingsNewsCache?, NewsNetworking?> {
        if (newsFeedProviderFactory == null) {
            return Pair(null, null)
        }

        val newsCache = Provider.newsCache.getOrSet { createNewsCache() }
        val remoteArticlesDownloadBaseUrl = appConfig.newsConfig?.remoteArticlesConfig?.remoteArticlesDownloadBaseUrl ?: return Pair(null, null)

        // Images are requested scaled to fit this size with factor 1, which bounds cached image
        // dimensions by the device screen.
        val maxImageSize = application.maxScreenSizeForNewsCache()
        val newsNetworking = NewsNetworking(
            connectionProvider = NewsNetworking.CronetConnectionProvider(cronetEngine),
            feedTransformer = appConfig.newsConfig?.feedFilterFunctionJs?.let { FeedTransformer(it, analyticsContextProvider, sharedStateStorage) },
            remoteArticlesDownloadBaseUrl = remoteArticlesDownloadBaseUrl,
            newsCache = newsCache,
            scaledImageUrlProvider = {
                ScaledImageUrlProvider.scaledImageUrl(it, maxImageSize, 1, ScaledImageUrlProvider.ScaledImageMode.FIT)
            },
        )
        val cache = when (newsCache) {
            null -> null
            else -> {
                val newsFeedUrlsProvider = { configureNewsNetworkingFeedUrls(appConfig) }
                if (newsOfflinePrecacher?.newsFeedUrls != newsFeedUrlsProvider) {
                    // The running cacher is stopped before it is replaced, so two
                    // SectionSavedArticlesCacher instances never run at once from this field.
                    newsOfflinePrecacher?.stop()
                    newsOfflinePrecacher = SectionSavedArticlesCacher(
                        context = application,
                        newsCache = newsCache,
                        newsFeedUrls = configureNewsNetworkingFeedUrls(appConfig),
                        newsNetworking = newsNetworking,
                        newsFeedsUpdatesObserver = NewsFeedsUpdatesObserver(userProfile, sharedPreferences),
                        savedArticlesSource = { savedArticlesService?.articles?.value ?: emptySet() },
                    ).also {
                        it.start()
                    }
                }
                // The manual precacher resolves each feed URL to a provider on demand, through
                // configureNewsNetworkingFeedProvider and the same factory.
                val precacher = ManualNewsOfflinePrecacher(
                    context = application,
                    newsCache = newsCache,
                    newsNetworking = newsNetworking,
                    feedProviderLookup = { url -> configureNewsNetworkingFeedProvider(appConfig, newsFeedProviderFactory, url) },
                    newsFeedUrlsProvider = newsFeedUrlsProvider,
                )
                SettingsNewsCache(
                    scope = scope,
                    analyticsHandler = LibraryAnalytics,
                    newsCache = newsCache,
                    manualPrecacher = precacher,
                )
            }
        }
        return cache to newsNetworking
    }

    /**
     * Collects the URLs of all tabs that have a news feed config, sorted by string. For example,
     * b/x and a/y come back as a/y then b/x, so the list depends on the URL set and not on tab
     * order. A malformed URL makes the URL constructor throw.
     */
    private fun configureNewsNetworkingFeedUrls(config: AppConfig): List<URL> {
        return config.tabConfigurations
            ?.mapNotNull { it.newsFeedConfig }
            ?.map { URL(it.url) }
            ?.sortedBy { it.toString() }
            ?: emptyList()
    }

    /**
     * Returns the provider for the first tab whose feed URL, parsed as a URL, equals the given
     * one; otherwise it returns null.
     */
    private fun configureNewsNetworkingFeedProvider(
        config: AppConfig,
        newsFeedProviderFactory: NewsFeedProviderFactory,
        url: URL,
    ): NewsFeedProvider? {
        return config.tabConfigurations
            ?.firstOrNull { configuration -> configuration.newsFeedConfig?.url?.let { URL(it) } == url }
            ?.newsFeedConfig
            ?.let { newsFeedProviderFactory.getNewsFeedProvider(it) }
    }

    /**
     * Ensures the default channel exists with sound disabled, then deletes the downloads channel
     * and the old default channel by id.
     */
    private fun configureNotificationChannels() {
        NotificationUtils.configureNotificationChannel(
            context = application,
            channelId = application.getString(R.string.default_notification_channel_id),
            channelName = localeContext.getString(R.string.ui_default_notification_channel_name),
            isSoundEnabled = false,
        )
        NotificationUtils.deleteNotificationChannel(
            context = application,
            channelId = application.getString(R.string.downloads_notification_channel_id),
        )
        NotificationUtils.deleteNotificationChannel(
            context = application,
            channelId = application.getString(R.string.old_default_notification_channel_id),
        )
    }

    /**
     * A paywall needs both a paywall configuration and entitlements; otherwise it returns two
     * nulls. A purchase manager factory is added only when the subscription product list is
     * non-empty. For example, an empty list fails takeIf and yields null.
     */
    private fun configurePaywall(
        appConfig: AppConfig,
        entitlementsProvider: EntitlementsProvider?,
        newsNetworking: NewsNetworking?,
    ): Pair<NewsPaywall?, PurchaseManagerFactory?> {
        val paywallConfiguration = appConfig.paywallConfiguration
        if (paywallConfiguration != null && entitlementsProvider != null) {
            val paywall = NewsPaywall.create(
                context = application,
                newsPaywallMeterConfig = paywallConfiguration.newsPaywallMeterConfig,
                fullArticleProvider = { newsArticle ->
                    configurePaywallArticle(newsNetworking, newsArticle)
                },
                entitlementsProvider = entitlementsProvider,
                disposeBag = disposeBag,
            )

            val productIDs = paywallConfiguration.iapProducts?.subscriptionProducts
                ?.map { iapProduct -> iapProduct.identifier }
                ?.takeIf { it.isNotEmpty() }

            val purchaseManagerFactory = when {
                productIDs != null -> {
                    PurchaseManagerFactory(
                        allSkuIds = productIDs.toTypedArray(),
                    )
                }

                else -> {
                    null
                }
            }

            return paywall to purchaseManagerFactory
        } else {
            return Pair(null, null)
        }
    }

    /**
     * Loads the full article for the paywall through news networking. When networking is not
     * configured, it returns a failed Single with IllegalStateException instead of throwing.
     */
    private fun configurePaywallArticle(
        newsNetworking: NewsNetworking?,
        newsArticle: NewsArticle,
    ): Single<NewsArticleFeedArticle> {
        return newsNetworking
            ?.articleFeedArticle(newsArticle)
            ?.map(NewsNetworkingArticleData::article)
            ?: Single.error(IllegalStateException("News networking not configured"))
    }

    private fun configurePrivacyPolicyConsent(appConfig: AppConfig): PrivacyPolicyConsentInterface? {
        return createPrivacyPolicyConsent(
            appConfig.privacyPolicyConfiguration,
            appConfig.externalCmpConfig,
            application,
            sharedPreferences,
        )
    }

    /**
     * Also stores the manager in the field, so onAppLaunched can reach its tracker; there is none
     * when no review prompt config is present.
     */
    private fun configureReviewPromptManager(
        appConfig: AppConfig,
        appInfoProvider: AppDebugInfoProvider,
    ): ReviewPromptManager? {
        return appConfig.reviewPromptConfig?.let { reviewPromptConfig ->
            ReviewPromptManager(
                config = reviewPromptConfig,
                sharedPreferences = sharedPreferences,
                appDebugInfoProvider = appInfoProvider,
            ).also {
                reviewPromptManager = it
            }
        }
    }

    /**
     * Nothing is created without a saved-articles service; the updater shares disposeBag, so
     * invalidate ends its subscriptions.
     */
    private fun configureSavedArticlesRelatedFeedsUpdater(savedArticlesService: SavedArticlesService?) {
        savedArticlesService?.let {
            savedArticlesRelatedFeedsUpdater = SavedArticlesRelatedFeedsUpdater(
                userProfile,
                savedArticlesList = it.articles,
                disposeBag = disposeBag,
            )
        }
    }

    /**
     * Needs both a bookshelf list config and a "saved-articles" list id; otherwise it returns
     * null. Each JWT emission triggers updateSavedArticles, which does nothing until init has set
     * asyncProvider. The list API reads the JWT lazily on each request, pages ten items at a time
     * and caches under cacheDir/saved-articles-cache.
     */
    private fun configureSavedArticlesService(
        appConfig: AppConfig,
        entitlementsProvider: EntitlementsProvider?,
    ): SavedArticlesService? {
        val bookshelfListConfig = appConfig.bookshelfListConfig ?: return null
        val listId = bookshelfListConfig.listIds["saved-articles"] ?: return null
        val readonlyJson = JsonSerialization.getDefault()
        entitlementsProvider?.jwtObservable?.subscribeBy { updateSavedArticles() }?.disposeIn(disposeBag)

        val api = ListAPI(bookshelfListConfig.baseUrl, readonlyJson) { entitlementsProvider?.jwt }
        val parser = ListAPIParser(readonlyJson)

        return SavedArticlesService(
            listApiService = ListAPIService(
                listId = listId,
                maxApiPageSize = 10,
                listApiNetworking = ListAPINetworking(api, urlSingleFactory = UrlSingleFactory.make(appdataNetworking), parser = parser),
                listApiParser = parser,
                listApiCache = ListAPICache(File(application.cacheDir, "saved-articles-cache")),
                disposeBag = disposeBag,
            ),
            toastPoster = toastPoster,
            disposeBag = disposeBag,
            localeContext = localeContext,
        )
    }

    /**
     * App name and version come from appInfoProvider, so it must be built before this call.
     */
    private fun configureWebViewCustomWebUserAgent(appInfoProvider: AppDebugInfoProvider) {
        CustomWebViewUserAgentHolder.configureCustomWebViewUserAgent(
            context = application,
            sdkVersionNumber = "2025020290",
            appName = appInfoProvider.appName,
            appVersionNumber = appInfoProvider.versionNumber,
        )
    }

    /**
     * Returns null when DataStorage gives no file for the storage location; otherwise the database
     * is created before the cache is returned.
     */
    private fun createNewsCache(): NewsCache? {
        return DataStorage.newsCacheFile(application, userProfile.storageLocation)?.let {
            NewsCache(NewsCacheDatabase(NewsCacheDatabase.Location.DatabaseFile(it))).also {
                it.create()
            }
        }
    }

    /**
     * Bridges the ad SDK callback into a suspend call and resumes with whatever token the callback
     * delivers, which may be null. By the coroutine contract, the callback must call resume
     * exactly once; a second resume throws.
     */
    suspend fun getUserToken(): String? {
        val adManager = Provider.adManager.value()
        return suspendCoroutine { continuation ->
            AdsPrivateApi.getUserToken(adManager) { token ->
                continuation.resume(token)
            }
        }
    }

    /**
     * Runs only when launched straight to the foreground; a background launch writes no launch
     * event and does not count a review-prompt launch.
     */
    private fun onAppLaunched() {
        if (!applicationLifecycle.appInBackground) {
            LibraryAnalytics.write(Event.create("Did Launch To Foreground"))
            reviewPromptManager?.tracker?.onAppLaunch()
        }
    }

    /**
     * Retries forever until block returns. Each failure is logged, reported to appState with the
     * exception message, or the UNKNOWN launch error code when there is none, and followed by a
     * 5000 ms pause. For example, two failures and then success give two failure reports and about
     * ten seconds of delay.
     */
    private suspend fun <T> performWithRetry(
        block: suspend () -> T,
    ): T {
        while (true) {
            try {
                return block()
            } catch (exception: Exception) {
                Log.error("Could not get everything required for launch, retrying ($exception)")
                appState.onAppInitializationFailed(
                    exception.message ?: LaunchError.UNKNOWN.code,
                )
                delay(5000)
            }
        }
    }

    /**
     * Wraps the feed update in the coordinator's start and finish calls, then refreshes Editions
     * and saved articles. Unlike the foreground path, it does not notify newsFeedsUpdatedNotifier.
     */
    private fun refreshContentAfterLaunch() {
        remoteDataUpdateCoordinator.onStartedUpdatingData()
        newsFeedsUpdater.updateNewsFeeds {
            remoteDataUpdateCoordinator.onFinishedUpdatingData()
        }
        editionsStandalone?.updateFeed()
        updateSavedArticles()
    }

    /**
     * A null token is stored as an empty string in appInfoProvider, but the analytics attribute
     * keeps the null value.
     */
    fun setUserTokenInAnalytics(appInfoProvider: AppDebugInfoProvider, userToken: String?) {
        @Suppress("UNCHECKED_CAST")
        LibraryAnalytics.addExternalAttributes(mapOf("RichieDeviceIdentifier" to userToken) as Map<String, Any>)
        appInfoProvider.userToken = userToken ?: ""
    }

    /**
     * The token refresher resolves the authorization identifier lazily, through Librarian, each
     * time it needs one.
     */
    private fun setupBookmarks(): BookmarksProvider? {
        return configureBookmarks(
            context = application,
            userProfile = userProfile,
            authorizationTokenRefresher = AuthorizationTokenRefresher(
                downloadQueue = appdataNetworking,
                userProfile = userProfile,
                authorizationIdentifierProvider = { Librarian.getAuthorizationIdentifier(application) },
            ),
            appdataNetworking = appdataNetworking,
        )
    }

    /**
     * OAuth2 login exists only when the config has an oauth2Config; the manager shares the consent
     * object and the coroutine scope.
     */
    private fun setupOauth2Login(
        appConfig: AppConfig,
        privacyPolicyConsent: PrivacyPolicyConsentInterface?,
    ): OAuth2LoginManager? {
        return appConfig.oauth2Config?.let {
            OAuth2LoginManager(
                context = application,
                config = it,
                urlFactory = urlAsyncFactory,
                privacyPolicyConsent = privacyPolicyConsent,
                scope = scope,
            )
        }
    }

    /**
     * Does nothing when asyncProvider is still null or no saved-articles service was configured.
     */
    private fun updateSavedArticles() {
        this.asyncProvider?.let { provider ->
            provider.savedArticlesService?.update()
        }
    }

    /**
     * Ordered startup: the ad manager is retried until it is available, dependencies are built
     * once, and the provider is published. Next, init waits for the entitlements refresh and the
     * ad user token, both retried together. Only then is the app marked ready and are the session,
     * launch event and content refresh started.
     */
    suspend fun init() {
        val info = AppSetIdProvider.appSetIdentifier(application)
            .valueOrThrow()!!
        val adManager = performWithRetry { configureAdManager() }
        val config = appConfig
        // Not wrapped in performWithRetry, so an exception here propagates out of init.
        val asyncProvider = configureDependencies(config, info, adManager)
        // Published before the entitlements wait, so saved-article updates triggered by JWT
        // changes can already reach the service.
        this.asyncProvider = asyncProvider
        Provider.async = asyncProvider
        // If getUserToken fails, the retry waits on the subject again; that returns immediately
        // once it has completed, so only the token fetch is repeated.
        performWithRetry {
            waitForAppLaunchEntitlementsRefresh.valueOrThrow()
            setUserTokenInAnalytics(asyncProvider.appInfoProvider, getUserToken())
        }
        launchLogListener.onStepCompleted(LaunchCompletedSteps.APP_READY_TO_LAUNCH.value)
        appState.onAppReadyToLaunch()
        // The push token is fetched without holding up the start; without Firebase there is none.
        firebaseTokenUpdateListener.ensureFirebaseId().subscribeBy(
            onSuccess = { notificationsManager.updateRegistration() },
            onError = { Log.warn("No push token: ${it.message}") },
        ).disposeIn(disposeBag)
        // Starts the analytics session only after the app is declared ready, so onAppLaunched's
        // foreground event falls inside it.
        LibraryAnalytics.startSession()
        onAppLaunched()
        refreshContentAfterLaunch()
        // Runs last, after the session has started and content refresh has been requested.
        registerFirstLaunchIfNeeded(sharedPreferences)
    }

    /**
     * Provider.async is cleared first, so other code stops finding these services. The feed queue
     * and precacher are then stopped and references dropped. Analytics is reset, every Rx
     * subscription is disposed, and the scope is cancelled last, which ends the login flows and
     * pending emits. A disposed bag and a cancelled scope make this instance unusable afterwards.
     */
    suspend fun invalidate() {
        Provider.async = null
        newsFeedQueue?.shutDown()
        newsFeedQueue = null
        reviewPromptManager = null
        savedArticlesRelatedFeedsUpdater = null
        newsOfflinePrecacher?.stop()
        newsOfflinePrecacher = null
        editionsStandalone = null
        privacyPolicyConsentListener = null

        LibraryAnalytics.reset()
        disposeBag.dispose()
        scope.cancel()
    }

    /**
     * Ends the analytics session after writing the background event, so the event belongs to the
     * session that is closing, then vacuums the news cache.
     */
    fun onAppToBackground() {
        LibraryAnalytics.write(Event.create("Did Move To Background"))
        LibraryAnalytics.endSession()
        vacuumNewsCache(sharedPreferences)
    }

    /**
     * Always refreshes notification registration and entitlements. The first call only sets
     * appLaunched and returns, skipping updateSavedArticles, because init did the launch work.
     * Later calls resume the session and log the event. When online, they check whether a forced
     * restart is needed, refresh feeds and notify listeners, update book colours and fonts,
     * refresh Editions and then update saved articles.
     */
    fun onAppToForeground() {
        notificationsManager.updateRegistration()
        asyncProvider?.entitlementsProvider?.refreshEntitlementsIgnoringExpiry()
        if (!appLaunched) {
            appLaunched = true
            return
        } else {
            LibraryAnalytics.resumeSession()
            LibraryAnalytics.write(Event.create("Did Move To Foreground"))

            // When offline, the whole refresh block, including the restart check, is skipped until
            // a later foreground event.
            if (networkStateProvider.isInternetConnectionAvailable) {
                remoteDataUpdateCoordinator.onStartedUpdatingData()

                // Reads the config held by userProfile, not the constructor's appConfig, and
                // compares its identifier with the one saved at configuration time.
                userProfile.appConfig?.let { config ->
                    AppUtils.restartAppIfIdentifierHasChanged(application, config.forceForegroundRestartIdentifier)
                }

                newsFeedsUpdater.updateNewsFeeds {
                    remoteDataUpdateCoordinator.onFinishedUpdatingData()
                    newsFeedsUpdatedNotifier.feedsUpdated()
                }

                BooksGateway.bookLibraryController()?.updateColorsAndFonts()

                if (editionsStandalone != null) {
                    editionsStandalone?.updateFeed()
                }
            }
        }
        updateSavedArticles()
    }
}
