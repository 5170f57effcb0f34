/*
 * Hosts the app's library screen. In onCreate it pulls shared services from Provider, starts a
 * local HTTP server for paywall pages, builds the purchase, welcome and paywall presenters, and
 * hands them to a NavigationCoordinator and LibraryViewController that drive the bottom tabs and
 * modal flows. Many of these objects are also published back through Provider with this activity
 * as the first argument, so other code can reach them. onResume replays the privacy policy and
 * welcome checks and the notification-intent check, while onDestroy stops the server and releases
 * what onCreate registered. Universal links are parsed by a config-supplied script and routed to
 * tabs, sections, articles, editions or sign-in and purchase flows.
 */
package fi.selbenix.maggio.library.ui

import android.annotation.SuppressLint
import android.content.Intent
import android.content.res.Configuration
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.core.graphics.Insets
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.bottomnavigation.BottomNavigationView
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Log
import fi.selbenix.common.privacypolicy.CmpPresentationHelperHolder
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.common.utils.Once
import fi.selbenix.maggio.library.AsyncProvider
import fi.selbenix.maggio.library.HelperProvider
import fi.selbenix.maggio.library.InAppUpdater
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.assetpacks.AssetPackProvider
import fi.selbenix.maggio.library.billing.PurchaseManager
import fi.selbenix.maggio.library.billing.operations.AutomaticIapRestorer
import fi.selbenix.maggio.library.billing.operations.IapRestorer
import fi.selbenix.maggio.library.books.BooksGateway
import fi.selbenix.maggio.library.entitlements.InAppPurchaseDescriptions
import fi.selbenix.maggio.library.event.LibraryAnalytics
import fi.selbenix.maggio.library.io.model.AppConfig
import fi.selbenix.maggio.library.news.ArticleContext
import fi.selbenix.maggio.library.news.NewsArticleHttpServer
import fi.selbenix.maggio.library.news.NewsArticleIdentification
import fi.selbenix.maggio.library.news.NewsArticleOpenerController
import fi.selbenix.maggio.library.news.NewsSectionOpenerController
import fi.selbenix.maggio.library.news.NewsSectionOpenerFactory
import fi.selbenix.maggio.library.news.PurchaseFlowType
import fi.selbenix.maggio.library.news.PushNewsArticleProvider
import fi.selbenix.maggio.library.news.SelectionItemAction
import fi.selbenix.maggio.library.news.remote.NewsRemoteArticlePresenter
import fi.selbenix.maggio.library.notifications.EditionBookmarkOpener
import fi.selbenix.maggio.library.notifications.IntentChecker
import fi.selbenix.maggio.library.notifications.NotificationsManager
import fi.selbenix.maggio.library.paywall.AssetPackHtmlFile
import fi.selbenix.maggio.library.paywall.AssetPackHtmlProvider
import fi.selbenix.maggio.library.paywall.PaywallIapContext
import fi.selbenix.maggio.library.paywall.PurchaseFlowInteractor
import fi.selbenix.maggio.library.paywall.PurchaseFlowViewPresenter
import fi.selbenix.maggio.library.paywall.PurchaseFlowViewPresenterFactory
import fi.selbenix.maggio.library.paywall.WelcomeViewPresenter
import fi.selbenix.maggio.library.paywall.legacyAccessInformation
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.startLaunchActivityIfNeeded
import fi.selbenix.maggio.library.ui.alerts.StandaloneAlertPresenter
import fi.selbenix.maggio.library.ui.config.BottomTabBarConfiguration
import fi.selbenix.maggio.library.util.IUniversalLinkOpener
import fi.selbenix.maggio.library.util.InsetsViewModel
import fi.selbenix.maggio.library.util.LocaleContext
import fi.selbenix.maggio.library.util.UIUtils
import fi.selbenix.maggio.library.util.UniversalLinkAction
import fi.selbenix.maggio.library.util.UniversalLinkOpener
import fi.selbenix.maggio.library.util.UniversalLinkParser
import fi.selbenix.maggio.library.util.UniversalLinkParserResult
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import java.util.HashMap
import java.util.UUID
import java.util.concurrent.Executors

/**
 * Open so other activities can subclass it. It also implements IUniversalLinkOpener, so code given
 * this activity through Provider.universalLinkOpener can ask it to recognise and open links.
 */
@Suppress("BooleanParametersNaming")
@SuppressLint("Registered")
open class LibraryActivity : OrientationControlActivity(), IUniversalLinkOpener {
    /**
     * This field and the other vals assigned in init are read from Provider.static when the
     * activity is constructed, not in onCreate.
     */
    private val mLocaleContext: LocaleContext
    private val mUserProfile: UserProfile = Provider.static.userProfile
    /**
     * Random per instance. It keys the analytics loggers registered in onCreate and removed in
     * onDestroy, so two live instances do not remove each other's loggers.
     */
    private val mActivityId: UUID = UUID.randomUUID()
    private val mNotificationsManager: NotificationsManager
    private val mAssetPackHtmlProvider: AssetPackHtmlProvider
    /**
     * Holds the Rx subscriptions made in onCreate. They are all disposed together in onDestroy.
     */
    private val mDisposeBag = CompositeDisposable()
    private val mTasksAfterCreation = Once()
    private val mScreenTracker: ScreenTracker
    private val mRemoteDataUpdateCoordinator: RemoteDataUpdateCoordinator
    private val mAssetPackProvider: AssetPackProvider
    /**
     * Nullable. When it is null, onCreate finishes the activity straight away, and the other
     * nullable fields below stay null.
     */
    private val mProvider: AsyncProvider?
    private var mFragmentPresenter: FragmentPresenter? = null
    private var mNavigationCoordinator: NavigationCoordinator? = null
    private var mStandaloneAlertPresenter: StandaloneAlertPresenter? = null
    private var mRemoteDataUpdatingIndicatorController: RemoteDataUpdatingIndicatorController? = null
    private var mPurchaseManager: PurchaseManager? = null
    private var mAutomaticIapRestorer: AutomaticIapRestorer? = null
    private var mSubscriptionRestoreUiNotifier: SubscriptionRestoreUiNotifier? = null
    private var mPaywallHttpServer: NewsArticleHttpServer? = null
    private var mInAppUpdater: InAppUpdater? = null
    private var mLibraryViewController: LibraryViewController? = null
    private var mNewsArticleProvider: PushNewsArticleProvider? = null
    private var mNewsSectionOpenerFactory: NewsSectionOpenerFactory? = null

    init {
        mScreenTracker = Provider.static.screenTracker
        mNotificationsManager = Provider.static.notificationsManager
        mAssetPackHtmlProvider = Provider.static.assetPackHtmlProvider
        mRemoteDataUpdateCoordinator = Provider.static.remoteDataUpdateCoordinator
        mAssetPackProvider = Provider.static.assetPackProvider
        mProvider = Provider.async
        mLocaleContext = Provider.static.localeContext
    }

    /**
     * Builds an IntentChecker on demand and hands it the launching intent. Tab, section and asset
     * requests from that intent are routed to the same helpers used for universal links. A remote
     * article presenter is made only when the config has remoteArticlesConfig; otherwise null is
     * passed.
     */
    private fun checkForNotificationIntent(config: AppConfig?) {
        val newsConfig = config?.newsConfig
        val presenter = if (config != null && newsConfig?.remoteArticlesConfig != null) {
            NewsRemoteArticlePresenter(newsConfig.remoteArticlesConfig, getLifecycleScope())
        } else {
            null
        }
        val intentChecker = IntentChecker(
            this,
            mNewsArticleProvider,
            mUserProfile,
            mNotificationsManager,
            { tabConfigurationID: String -> goToTab(tabConfigurationID) },
            { url: UniversalLinkParserResult.SectionFrontUrl? -> openSectionUrl(url, NavigationSource.UniversalLink) },
            presenter,
            { url: String -> openAssetWebViewFragment(url) },
        )
        intentChecker.checkIntent(intent)
    }

    /**
     * Sets the status bar colour from the app config. It also paints the window background with
     * the library background colour resolved for the current light or dark theme.
     */
    private fun configureUI() {
        val uiConfig = mUserProfile.uiConfiguration
        val colors = uiConfig.colorsConfiguration
        val window = getWindow()
        UIUtils.setStatusBarColorFromAppconfig(window, mUserProfile)
        window.setBackgroundDrawable(ColorDrawable(colors.libraryBackgroundColor.colorForCurrentTheme(this)))
    }

    private fun getLifecycleScope(): LifecycleCoroutineScope = lifecycleScope

    /**
     * Does nothing before onCreate has made the fragment presenter, after onDestroy has cleared
     * it, or when onCreate stopped early.
     */
    private fun openAssetWebViewFragment(url: String) {
        mFragmentPresenter?.let {
            val fragment = AssetWebViewFragment.create(url)
            it.presentFragment(fragment, "section asset")
        }
    }

    /**
     * A null URL is ignored. The section opener factory is null when the config has no newsConfig,
     * and the factory itself may return no opener. Each of these cases is a silent no-op.
     */
    private fun openSectionUrl(url: UniversalLinkParserResult.SectionFrontUrl?, source: NavigationSource) {
        if (url == null) {
            return
        }
        mNewsSectionOpenerFactory?.let {
            val sectionOpener = it.newSectionOpener()
            sectionOpener?.openSection(url, source)
        }
    }

    /**
     * The welcome view check runs only in the completion of the privacy policy check. This keeps
     * the two modals in order, privacy policy first. It is called from both onCreate and every
     * onResume.
     */
    private fun showInitialViewsFromNavigation() {
        mNavigationCoordinator?.showModalPrivacyPolicyFragmentIfNeeded {
            mNavigationCoordinator?.showModalWelcomeViewIfNeeded { }
        }
    }

    /**
     * Returns false when the app config, its newsConfig or the parser script is missing. Otherwise
     * a throwaway parser is built for this one call, and the URL counts as universal when the
     * result is anything but None.
     */
    override fun isUniversalLink(url: String?): Boolean {
        val appConfig = mUserProfile.appConfig ?: return false
        val newsConfig = appConfig.newsConfig ?: return false
        val universalLinkParserJs = newsConfig.universalLinkParserJs ?: return false
        val universalLinkParser = UniversalLinkParser(universalLinkParserJs)
        // The finally block invalidates the parser even when parse throws.
        try {
            return universalLinkParser.parse(url) != UniversalLinkParserResult.None
        } finally {
            universalLinkParser.invalidate()
        }
    }

    /**
     * Every returning activity result, whatever its request code, is reported to the screen
     * tracker as a return to the front section before the framework handles it.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        mScreenTracker.currentScreenChanged("ReturnToFrontSection")
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * The books library controller, when present, gets the first chance at a back press. The
     * default back behaviour runs only if that controller is absent or returns something other
     * than true.
     */
    override fun onBackPressed() {
        val bookLibraryController = BooksGateway.bookLibraryController()
        if (bookLibraryController?.handleBackPressed() == true) {
            Log.debug("Books intercepted back button press")
            // the controller should have handled the back button press and done something about it
        } else {
            super.onBackPressed()
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        Log.verbose("onConfigurationChanged")
        super.onConfigurationChanged(newConfig)
    }

    /**
     * Sets up everything in a fixed order. The HTTP server must be started before any presenter
     * reads its port. Presenters must exist before the NavigationCoordinator that takes them. The
     * coordinator must be published and built before the first showInitialViewsFromNavigation
     * call.
     */
    @Suppress("DEPRECATION")
    override fun onCreate(savedInstanceState: Bundle?) {
        startLaunchActivityIfNeeded(this, savedInstanceState)
        // Passing null instead of savedInstanceState means the fragment manager restores no saved
        // fragments. Together with the empty onSaveInstanceState, each creation builds the UI
        // fresh.
        super.onCreate(null)
        hideActionBar()

        // With no async provider, the activity closes itself. If it is already finishing, setup is
        // skipped, and onResume and onDestroy tolerate the fields this leaves null.
        if (mProvider == null) {
            finish()
            return
        } else if (isFinishing) {
            return
        }
        val lifecycleScope = getLifecycleScope()
        mStandaloneAlertPresenter = StandaloneAlertPresenter(this, lifecycleScope)

        // Use asyncProvider to create the *external* activity-specific loggers
        val externalLoggers = mProvider.activityLoggersCreator.createExternalLoggers(
            this,
            mProvider.analyticsContextUpdater,
        )
        // Registered under mActivityId and removed with the same ID in onDestroy.
        LibraryAnalytics.setActivityLoggers(mActivityId, externalLoggers)
        Provider.universalLinkOpener.update(this, this)
        Provider.activityScope.update(this, getLifecycleScope())
        Provider.uiContext.update(this, this)
        // Cleared again in onDestroy by passing null as the context.
        mProvider.adViewProviderRegistry.updateContext(this, this)
        val appConfig = mUserProfile.appConfig
        setContentView(R.layout.m_activity_library)
        val swipeRefreshLayout = findViewById<SwipeRefreshLayout>(R.id.m_remote_data_loading_indicator)
        // The controller wraps the swipe-refresh view and is registered as a listener of the
        // shared update coordinator. onDestroy removes it so the coordinator does not keep calling
        // into a destroyed activity.
        mRemoteDataUpdatingIndicatorController = RemoteDataUpdatingIndicatorController(
            swipeRefreshLayout,
            this,
            mRemoteDataUpdateCoordinator,
        ).also {
            mRemoteDataUpdateCoordinator.addListener(it)
        }
        configureUI()

        // Create view model for insets
        val view = findViewById<ViewGroup>(R.id.m_library_fragment_container)
        val insetsViewModel = ViewModelProvider(this).get(InsetsViewModel::class)
        // System bar insets of the content view are stored in two places: the activity's
        // InsetsViewModel and Provider.windowInsets. onDestroy clears the view model.
        with(UIUtils) { findViewById<View>(R.id.m_library_content_view).getSystemBarInsets { windowInsets: WindowInsetsCompat, insets: Insets ->
            insetsViewModel.setInsets(insets)
            Provider.windowInsets.update(this@LibraryActivity, windowInsets)
        } }
        val fragmentPresenter = FragmentPresenter(R.id.m_library_fragment_container, view, getSupportFragmentManager())
        mFragmentPresenter = fragmentPresenter
        // The same fragment presenter is also handed to the privacy-policy helper holder.
        CmpPresentationHelperHolder.setPresentationHelper(fragmentPresenter)
        val paywall = mProvider.paywall
        // The in-app updater exists only when the config has an inAppUpdateConfig, so onResume and
        // onDestroy skip it otherwise.
        appConfig?.inAppUpdateConfig?.let { inAppUpdateConfig ->
            mInAppUpdater = InAppUpdater(this, inAppUpdateConfig, view, mLocaleContext)
        }
        val automaticIapRestorer = AutomaticIapRestorer()
        mAutomaticIapRestorer = automaticIapRestorer
        mSubscriptionRestoreUiNotifier = SubscriptionRestoreUiNotifier(automaticIapRestorer)
        // Asset directory and MRAID file provider are passed as lambdas, so they are read when the
        // server needs them rather than fixed now. The asset pack can therefore change after
        // creation. The server gets its own single-thread scheduled executor plus the shared CPU
        // executor.
        mPaywallHttpServer = NewsArticleHttpServer(
            { mAssetPackProvider.assetPack?.assetsDir },
            { mProvider.newsFeedProviderFactory.mraidFileProvider() },
            Executors.newSingleThreadScheduledExecutor(),
            ExecutorPool.cpuExecutor,
            0,
        )
        // Started here, before any presenter below reads its listeningPort. onDestroy stops it.
        mPaywallHttpServer!!.start()
        // The first lambda reports true unless the automatic restorer is currently restoring
        // paywall purchases. The second forwards restored purchase descriptions, when non-null, to
        // the restore UI notifier along with whether the paywall source was used.
        val purchaseEventConsumer = PaywallIapContext(
            { mAutomaticIapRestorer?.restoringPaywallPurchasesAutomatically != true },
            { descriptions: InAppPurchaseDescriptions?, paywallSourceUsed: Boolean ->
                descriptions?.let { mSubscriptionRestoreUiNotifier?.notifyUserIfNeeded(it, paywallSourceUsed) }
            },
        )
        // The factory may be absent or return null. In that case no automatic restore runs, and
        // every presenter below receives a null purchase manager.
        mPurchaseManager = mProvider.purchaseManagerFactory?.create(this, purchaseEventConsumer)
        if (mAutomaticIapRestorer != null && mPurchaseManager != null) {
            mAutomaticIapRestorer!!.restorePaywallPurchases(mPurchaseManager!!)
        }
        // Published as enabled here. The else branch below overwrites it with a disabled restorer
        // when there is no paywall or no asset pack.
        Provider.iapRestorer.update(this, IapRestorer(true, mPurchaseManager))
        // A welcome view presenter exists only when the config has showOnLaunchConfigurations.
        // Otherwise every welcome-related call below is a no-op on null.
        val welcomeViewPresenter: WelcomeViewPresenter? = if (appConfig != null && appConfig.showOnLaunchConfigurations != null) {
            WelcomeViewPresenter(
                mPaywallHttpServer!!.listeningPort,
                mAssetPackHtmlProvider,
                view,
                WelcomeViewPresenter.preferences(this),
                AndroidVersionUtils.legacyPreferences(this),
                mPurchaseManager,
                purchaseEventConsumer,
                paywall,
                mUserProfile,
                getLifecycleScope(),
            )
        } else {
            null
        }
        // The callback clears itself after its first run, so the welcome view is told about a
        // restored subscription at most once per activity.
        purchaseEventConsumer.restoredActiveSubscriptionCallback = {
            welcomeViewPresenter?.notifyOnRestoredPurchases()
            purchaseEventConsumer.restoredActiveSubscriptionCallback = null
        }
        val signInPresenter: PurchaseFlowViewPresenter?
        val registerPresenter: PurchaseFlowViewPresenter?
        val issueMetadataPresenter: PurchaseFlowViewPresenter?
        val paywallPresenter: PurchaseFlowViewPresenter?
        val iapPaywallViewPresenterFactory: PurchaseFlowViewPresenterFactory?
        if (paywall != null && mAssetPackHtmlProvider.hasAssetPack) {
            // Sign-in and register pass legacyAccessInformation() and an empty flow type. The
            // issue metadata and paywall presenters pass Single.just("unknown"), and only the
            // paywall presenter uses the purchase flow type value.
            signInPresenter = PurchaseFlowViewPresenter(
                mPaywallHttpServer!!.listeningPort,
                mAssetPackHtmlProvider,
                AssetPackHtmlFile.SignInScreen,
                view,
                paywall,
                purchaseEventConsumer,
                legacyAccessInformation(),
                this.lifecycleScope,
                "",
            ).apply {
                // Each presenter gets its own PurchaseFlowInteractor as listener, built with the
                // same purchase manager and event consumer.
                listener = PurchaseFlowInteractor(this, mPurchaseManager, purchaseEventConsumer, null)
            }
            registerPresenter = PurchaseFlowViewPresenter(
                mPaywallHttpServer!!.listeningPort,
                mAssetPackHtmlProvider,
                AssetPackHtmlFile.Register,
                view,
                paywall,
                purchaseEventConsumer,
                legacyAccessInformation(),
                this.lifecycleScope,
                "",
            ).apply {
                listener = PurchaseFlowInteractor(this, mPurchaseManager, purchaseEventConsumer, null)
            }
            // Built only when the config has an editionsIssueMetadataUrl. It uses the same paywall
            // screen file as paywallPresenter but passes an empty flow type.
            issueMetadataPresenter = if (appConfig?.editionsIssueMetadataUrl != null) {
                PurchaseFlowViewPresenter(
                    mPaywallHttpServer!!.listeningPort,
                    mAssetPackHtmlProvider,
                    AssetPackHtmlFile.PaywallScreen,
                    view,
                    paywall,
                    purchaseEventConsumer,
                    Single.just("unknown"),
                    this.lifecycleScope,
                    "",
                ).apply {
                    listener = PurchaseFlowInteractor(this, mPurchaseManager, purchaseEventConsumer, null)
                }
            } else {
                null
            }
            paywallPresenter = PurchaseFlowViewPresenter(
                mPaywallHttpServer!!.listeningPort,
                mAssetPackHtmlProvider,
                AssetPackHtmlFile.PaywallScreen,
                view,
                paywall,
                purchaseEventConsumer,
                Single.just("unknown"),
                this.lifecycleScope,
                PurchaseFlowType.PURCHASE.value,
            ).apply {
                listener = PurchaseFlowInteractor(this, mPurchaseManager, purchaseEventConsumer, null)
            }
            // The factory carries the same port, HTML provider, view and paywall. It is published
            // through Provider so other code can build paywall presenters from it.
            iapPaywallViewPresenterFactory = PurchaseFlowViewPresenterFactory(
                mPaywallHttpServer!!.listeningPort,
                mAssetPackHtmlProvider,
                view,
                paywall,
                purchaseEventConsumer,
                Single.just("unknown"),
                mPurchaseManager,
            )
            Provider.purchaseFlowViewPresenterFactory.update(
                this,
                iapPaywallViewPresenterFactory,
            )
        } else {
            signInPresenter = null
            registerPresenter = null
            iapPaywallViewPresenterFactory = null
            issueMetadataPresenter = null
            paywallPresenter = null
            Provider.iapRestorer.update(this, IapRestorer(false, null))
        }
        val reviewPromptManager = mProvider.reviewPromptManager
        // Asked on every creation. Whether a prompt actually appears is up to the review prompt
        // manager.
        reviewPromptManager?.opportunityToDisplayPrompt(this)
        // Tab groups may stay null, but tab configurations fall back to an empty list. The view
        // controller therefore always receives a non-null list.
        val tabGroupConfigs = appConfig?.tabGroups?.asList()
        val tabConfigurations = appConfig?.tabConfigurations?.asList() ?: ArrayList()
        // The push article provider exists only when the user profile has a filtered tab list.
        // Otherwise IntentChecker and UniversalLinkOpener receive null.
        mUserProfile.tabConfigurationsFilteredWithTabGroups?.let {
            mNewsArticleProvider = PushNewsArticleProvider(it)
        }
        // Without a newsConfig, no article opener is published and mNewsSectionOpenerFactory stays
        // null, so openSectionUrl does nothing.
        appConfig?.newsConfig?.let { newsConfig ->
            val newsArticleOpenerController =
                NewsArticleOpenerController(this, mUserProfile, lifecycleScope)
            Provider.newsArticleOpenerFactory.update(this, newsArticleOpenerController)
            mNewsSectionOpenerFactory = NewsSectionOpenerController(
                newsConfig.sectionBaseUrl,
            )
        }
        val privacyPolicyPresenter = PrivacyPolicyPresenterFactory.privacyPolicyPresenter(
            fragmentPresenter,
            appConfig,
        )
        val supportFragmentManager = getSupportFragmentManager()
        val bottomNavigationBar = findViewById<BottomNavigationView>(R.id.m_bottom_navigation_bar)
        // A missing bottom tab bar config falls back to the default. The issues badge shows only
        // when the config exists and containsIssues returns true.
        val bottomTabBarConfiguration =
            appConfig?.bottomTabBarConfiguration ?: BottomTabBarConfiguration.defaultConfig()
        val showIssuesBadge = appConfig?.containsIssues() == true
        mLibraryViewController = LibraryViewController(
            this,
            supportFragmentManager,
            bottomNavigationBar,
            bottomTabBarConfiguration,
            tabConfigurations,
            tabGroupConfigs,
            showIssuesBadge,
        )
        Provider.libraryViewController.update(this, mLibraryViewController)
        // Receives every presenter, including the ones left null by the branches above, plus the
        // OAuth2 login manager.
        mNavigationCoordinator = NavigationCoordinator(
            privacyPolicyPresenter,
            welcomeViewPresenter,
            signInPresenter,
            registerPresenter,
            issueMetadataPresenter,
            paywallPresenter,
            iapPaywallViewPresenterFactory,
            mFragmentPresenter,
            mUserProfile,
            mProvider.oauth2LoginManager,
            this,
            getLifecycleScope(),
        )
        Provider.navigationCoordinator.update(this, mNavigationCoordinator)
        // Runs once during creation. onResume, which follows, calls it again.
        showInitialViewsFromNavigation()
        Provider.fragmentPresenter.update(this, mFragmentPresenter)
        // While a welcome presenter exists, each login state emission gives it a chance to show
        // the welcome view. The subscription lives in mDisposeBag until onDestroy.
        welcomeViewPresenter?.run {
            mDisposeBag.add(
                mProvider.loginStateProvider.loginState.subscribe { opportuneTimeToDisplayWelcomeView { } },
            )
        }
        // Each loginRequired emission from the saved articles service opens the sign-in modal with
        // an empty parameter map.
        mProvider.savedArticlesService?.run {
            mDisposeBag.add(
                loginRequired.subscribe {
                    val flowParameters: MutableMap<String, Any?> = HashMap()
                    mNavigationCoordinator?.showModalSignInView(flowParameters)
                },
            )
        }
        // Requested at the end of every creation. Whether a prompt appears is decided by the
        // notifications manager.
        this.mNotificationsManager.requestNotificationPermissionIfNeeded(this)
    }

    /**
     * Releases what onCreate set up, then clears the fields. Each step is null-guarded, so
     * destroying an activity that finished early in onCreate still works.
     */
    override fun onDestroy() {
        mDisposeBag.dispose()
        LibraryAnalytics.removeActivityLoggers(mActivityId)
        // The purchase manager is disposed and the paywall server stopped here, so neither
        // outlives the activity.
        if (mPurchaseManager != null) {
            mPurchaseManager!!.dispose()
            mPurchaseManager = null
        }
        mPaywallHttpServer?.let {
            it.stop()
            mPaywallHttpServer = null
        }
        mInAppUpdater?.let {
            it.onDestroy()
            mInAppUpdater = null
        }
        mProvider?.adViewProviderRegistry?.updateContext(this, null)
        mLibraryViewController?.let {
            it.onDestroyView()
            mLibraryViewController = null
        }
        mFragmentPresenter?.let {
            it.invalidate()
            mFragmentPresenter = null
        }
        mNavigationCoordinator?.let {
            it.invalidate()
            mNavigationCoordinator = null
        }
        mRemoteDataUpdatingIndicatorController?.let {
            mRemoteDataUpdateCoordinator.removeListener(it)
            mRemoteDataUpdatingIndicatorController = null
        }
        // Called on every destroy, whether or not the books controller handled anything for this
        // activity.
        BooksGateway.bookLibraryController()?.onDestroyView(this)
        val insetsViewModel = ViewModelProvider(this).get(InsetsViewModel::class)
        insetsViewModel.clear()
        super.onDestroy()
    }

    /**
     * Returns at once if the activity is finishing, including after onCreate called finish. This
     * skips all UI checks.
     */
    @SuppressLint("CheckResult")
    override fun onResume() {
        super.onResume()
        if (isFinishing) {
            return
        }
        // Marks the main activity as shown the first time it resumes. The flag is only written
        // while it is not yet set.
        HelperProvider.run {
            if (!mainActivityShown.isSet) {
                mainActivityShown.set(true)
            }
        }
        // The notification-intent check is passed to the Once held in mTasksAfterCreation rather
        // than being run directly on every resume.
        mTasksAfterCreation.run(Runnable {
            checkForNotificationIntent(mUserProfile.appConfig)
        })
        if (mStandaloneAlertPresenter != null) {
            mStandaloneAlertPresenter!!.showAppConfigAlertIfNeeded(mUserProfile)
        }
        // The privacy policy and welcome modal checks run again on each resume, not just at
        // creation.
        showInitialViewsFromNavigation()
        if (mInAppUpdater != null) {
            mInAppUpdater!!.checkForUpdates()
        }
    }

    /**
     * Left empty, so no state is saved. This pairs with onCreate ignoring savedInstanceState.
     */
    @SuppressLint("MissingSuperCall")
    override fun onSaveInstanceState(outState: Bundle) {}
    /**
     * Every early return for missing config invokes completion with false before returning
     * NOT_HANDLED, so the caller's completion is still called. With a full config, a
     * UniversalLinkOpener is built for this single link, wired to the tab, section, sign-in,
     * register, paywall, edition and asset handlers, and invalidated once its call returns.
     */
    override fun tryToOpenUniversalLink(
        uri: String?,
        source: NavigationSource,
        articleIdentification: NewsArticleIdentification?,
        completion: (Boolean) -> Unit,
    ): SelectionItemAction {
        val appConfig = mUserProfile.appConfig
        if (appConfig == null) {
            completion.invoke(false)
            return SelectionItemAction.NOT_HANDLED
        }
        val newsConfig = appConfig.newsConfig
        if (newsConfig == null) {
            completion.invoke(false)
            return SelectionItemAction.NOT_HANDLED
        }
        val universalLinkParserJs = newsConfig.universalLinkParserJs
        if (universalLinkParserJs == null) {
            completion.invoke(false)
            return SelectionItemAction.NOT_HANDLED
        }
        val remoteArticlesConfig = newsConfig.remoteArticlesConfig
        // An article context exists only when the caller identified an article. It travels with
        // the sign-in and register flows so they know which article started them.
        val articleContext = articleIdentification?.let { ArticleContext(it, source) }
        val remoteArticlePresenter = if (remoteArticlesConfig != null) {
            NewsRemoteArticlePresenter(newsConfig.remoteArticlesConfig, getLifecycleScope())
        } else {
            null
        }
        val editionBookmarkOpener = EditionBookmarkOpener()
        val universalLinkOpener = UniversalLinkOpener(
            universalLinkParserJs,
            this,
            mNewsArticleProvider,
            mUserProfile,
            { tabConfigurationID: String -> goToTab(tabConfigurationID) },
            { url: UniversalLinkParserResult.SectionFrontUrl -> openSectionUrl(url, source) },
            { flowParameters: Map<String, Any?> -> mNavigationCoordinator?.showModalSignInView(flowParameters, articleContext) },
            { flowParameters: Map<String, Any?> -> mNavigationCoordinator?.showModalRegisterUserView(flowParameters, articleContext) },
            { flowParameters: Map<String, Any?> -> mNavigationCoordinator?.showIapPaywallView(flowParameters) },
            { editionOpeningInfo -> editionBookmarkOpener.openIssue(editionOpeningInfo) },
            { url: String -> openAssetWebViewFragment(url) },
            remoteArticlePresenter,
        )
        val opened = universalLinkOpener.tryToOpenUniversalLink(uri, source, completion)

        universalLinkOpener.invalidate()
        // Article and edition results become PRESENTED. Section, sign-in, register and purchase
        // results become NAVIGATION_HANDLED. This when has no else branch, so every
        // UniversalLinkAction value must be listed here.
        return when (opened) {
            UniversalLinkAction.ARTICLE_PRESENTED, UniversalLinkAction.EDITION_PRESENTED -> {
                SelectionItemAction.PRESENTED
            }

            UniversalLinkAction.SECTION_NAVIGATION,
            UniversalLinkAction.SIGN_IN,
            UniversalLinkAction.REGISTER_USER,
            UniversalLinkAction.PURCHASE_FLOW,
            -> {
                SelectionItemAction.NAVIGATION_HANDLED
            }

            UniversalLinkAction.NOT_HANDLED -> SelectionItemAction.NOT_HANDLED
        }
    }

    companion object {
        /**
         * Static so the lambdas passed to IntentChecker and UniversalLinkOpener can switch tabs
         * without holding an activity. The controller is obtained from
         * Provider.libraryViewController.single; on an error the callback gets a null controller
         * and nothing happens.
         */
        @JvmStatic
        fun goToTab(tabConfigurationID: String) {
            // A local bag holds the subscription, and the callback disposes it. If the single
            // delivers synchronously during subscribe, the bag is already disposed when add runs,
            // and RxJava then disposes the added subscription at once. Either way it does not stay
            // open.
            val disposeBag = CompositeDisposable()
            disposeBag.add(
                Provider.libraryViewController.single.subscribe { libraryViewController: LibraryViewController?, _: Throwable? ->
                    libraryViewController?.showTab(tabConfigurationID)
                    disposeBag.dispose()
                },
            )
        }
    }
}
