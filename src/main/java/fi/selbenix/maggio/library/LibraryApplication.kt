/*
 * Sets up the process-wide services for a standalone news app and keeps its app instance in step
 * with the remote appconfig. onCreate builds the shared services once and stores them in
 * Provider.static, reading the preferred locale, storage location and debug flags along the way.
 * Each time the app comes to the foreground, a coroutine fetches the appconfig and asset pack,
 * retrying with a growing delay, and then creates, recreates or keeps a StandaloneApp.
 * standaloneState is shared with every app instance, and the Cronet engine and Picasso are built
 * at most once per process through Provider.
 */
package fi.selbenix.maggio.library

import android.app.Application
import android.content.Context
import android.content.pm.ApplicationInfo
import android.text.TextUtils
import android.webkit.WebView

import androidx.appcompat.app.AppCompatDelegate

import com.jakewharton.processphoenix.ProcessPhoenix

import fi.selbenix.Richie
import fi.selbenix.common.AlphaBuildSettings
import fi.selbenix.common.ApplicationLifecycle
import fi.selbenix.common.Assertions
import fi.selbenix.common.CoroutineContexts
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Log
import fi.selbenix.common.Scopes
import fi.selbenix.common.StorageOption
import fi.selbenix.common.analytics.AppInstallIdentifier
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.common.coroutines.withOuterScopeContext
import fi.selbenix.common.coroutines.UrlAsyncFactory
import fi.selbenix.common.networking.AppdataNetworkingImpl
import fi.selbenix.common.richiefetch.Fetch
import fi.selbenix.common.rx.RxJavaUtils
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.urldownload.CronetFactory
import fi.selbenix.common.urldownload.URLDownloadQueue
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.common.utils.TemporaryObjectHolder
import fi.selbenix.editions.reader.rendering.IssueRenderingLifecycle
import fi.selbenix.maggio.library.assetpacks.AssetPackDownloader
import fi.selbenix.maggio.library.assetpacks.AssetPackProvider
import fi.selbenix.maggio.library.assetpacks.AssetPackSource
import fi.selbenix.maggio.library.localnews.LocalNewsFeedIdListManager
import fi.selbenix.maggio.library.news.LocalAssetUrlInterceptor
import fi.selbenix.maggio.library.news.NewsArticleHttpUrlFactory
import fi.selbenix.maggio.library.notifications.NotificationRequestHandler
import fi.selbenix.maggio.library.notifications.NotificationsManager
import fi.selbenix.maggio.library.notifications.PushNotificationConfigProvider
import fi.selbenix.maggio.library.paywall.AssetPackHtmlProvider
import fi.selbenix.maggio.library.service.AppConfigUpdater
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.FrontSectionChangeNotifier
import fi.selbenix.maggio.library.ui.LaunchActivity
import fi.selbenix.maggio.library.ui.RemoteDataUpdateCoordinator
import fi.selbenix.maggio.library.ui.ScreenTracker
import fi.selbenix.maggio.library.util.AdsPrivateApi
import fi.selbenix.maggio.library.util.ForegroundToastPoster
import fi.selbenix.maggio.library.util.LocaleContext
import fi.selbenix.maggio.library.util.PicassoProvider

import java.io.File
import java.util.Locale
import java.util.concurrent.Executors

import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay

import org.chromium.net.CronetEngine

/**
 * Receives foreground and background transitions from the ApplicationLifecycle it creates in
 * onCreate, and uses them to drive appconfig updates.
 */
class LibraryApplication : Application(), ApplicationLifecycle.Callbacks {
    /**
     * These lateinit fields are assigned in onCreate, so reading them before it runs throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var notificationRequestHandler: NotificationRequestHandler
    private lateinit var appConfigUpdater: AppConfigUpdater
    private lateinit var applicationLifecycle: ApplicationLifecycle

    /**
     * Stays null until the first appconfig is resolved; it is replaced when a restarting config
     * update arrives, and the old instance is invalidated first.
     */
    private var appInstance: StandaloneApp? = null

    private val standaloneState = StandaloneState()
    private val launchLogListener = AppLaunchLogForwarder()
    private val launchActivityTracker = ActivityLifecycleTracker(LaunchActivity::class.java, this)
    /**
     * Non-null while a foreground update runs, so repeated foreground events do not start
     * overlapping updates; the job itself clears it when done.
     */
    private var foregroundJob: Job? = null
    /**
     * Set once in onCreate when the chosen SD card storage is missing, and never cleared, so
     * foreground updates stay off for the rest of the process.
     */
    private var ignoreAppConfig = false
    private lateinit var userProfile: UserProfile

    /**
     * Updates are held back while TemporaryObjectHolder has a value under the OAuth2 login key.
     */
    private fun canUpdateAppConfig(): Boolean =
        !TemporaryObjectHolder.hasValue("Oauth2LoginInProgress")

    /**
     * Returns the engine already stored in Provider if there is one, so recreating the app
     * instance reuses the same engine and its disk cache.
     */
    private suspend fun configureCronetEngine(): CronetEngine {
        if (Provider.sharedCronetEngine.isSet()) {
            return Provider.sharedCronetEngine.value()
        }

        val engine = withOuterScopeContext(CoroutineContexts.fs) {
            // 1000 × 1024 × 1024 gives a 1,048,576,000-byte cache in the news-cache folder under
            // cacheDir.
            val cacheConfig = CronetFactory.CacheConfig(File(cacheDir, "news-cache"), 1000L * 1024L * 1024L)
            CronetFactory.create(this@LibraryApplication, false, cacheConfig)
        }
        Provider.sharedCronetEngine.set(engine)
        return engine
    }

    /**
     * Does nothing if Provider already holds a Picasso, so only the first app instance configures
     * it.
     */
    private suspend fun configurePicasso(engine: CronetEngine) {
        if (Provider.picasso.get() != null) {
            return
        }

        PicassoProvider.configure(this, engine).also {
            Provider.picasso.set(it)
        }
    }

    /**
     * Invalidates any previous instance before the new one is built, then publishes the new
     * instance to the field and to standaloneState before calling init().
     */
    private suspend fun createAppInstance(appConfigResult: AppConfigResult) {
        appInstance?.invalidate()

        val sharedCronetEngine = configureCronetEngine()
        configurePicasso(sharedCronetEngine)

        // Each instance gets its own new MainScope.
        val appInstance = StandaloneApp(
            this,
            applicationLifecycle,
            appConfigResult.appConfig,
            MainScope(),
            userProfile,
            Provider.static.notificationsManager,
            Provider.static.globalPreferences,
            Provider.static.appdataNetworking,
            Provider.static.urlAsyncFactory,
            Provider.static.toastPoster,
            Provider.static.appInstallIdentifier,
            Provider.static.localeContext,
            Provider.static.remoteDataUpdateCoordinator,
            Provider.static.screenTracker,
            sharedCronetEngine,
            launchLogListener,
            standaloneState,
            Provider.static.assetPackProvider,
            Richie,
        )
        this.appInstance = appInstance

        standaloneState.update(appInstance)

        appInstance.init()
    }

    /**
     * Returns null when the configured locale string is empty or not in the accepted-locales
     * array; otherwise it also sets the JVM default locale as a side effect. For example, "fi"
     * with "fi" in the accepted array yields Locale("fi").
     */
    private fun getPreferredLocale(context: Context): Locale? {
        val preferredLocale = context.getString(R.string.m_config_preferred_locale)
        if (TextUtils.isEmpty(preferredLocale)) {
            Log.debug("No preferred locale found, skipping override.")
            return null
        }

        val acceptedLocales = context.resources.getStringArray(R.array.m_config_accepted_locales)
        if (!acceptedLocales.contains(preferredLocale)) {
            Log.warn("Locale '$preferredLocale' not found in accepted locales, skipping override.")
            return null
        }

        Log.debug("Setting locale: $preferredLocale")
        val overrideLocale = Locale(preferredLocale)
        Locale.setDefault(overrideLocale)
        return overrideLocale
    }

    /**
     * Inputs below 2000 ms are raised to 2000, then 10% is added, truncated, and the result is
     * capped at 20000. Starting from 2000, the waits go 2200, 2420, 2662, 2928 and so on; an input
     * of 19000 gives 20900, which is capped to 20000.
     */
    private fun makeRetryDelay(previousDelayMs: Long): Long {
        // Base retry delay value
        val minDelay = 2000L
        val baseDelay = if (previousDelayMs < minDelay) minDelay else previousDelayMs

        // Retries at least 10% slower
        var newDelayMs = baseDelay + (baseDelay * 0.1).toLong()

        // Maximum retry delay
        val maxDelay = 20 * 1000L
        if (newDelayMs > maxDelay) {
            newDelayMs = maxDelay
        }

        return newDelayMs
    }

    /**
     * Clears the whole cache whatever trim level was reported.
     */
    private fun trimPicassoCache(picasso: PicassoProvider) {
        picasso.cache.clear()
    }

    private fun setRemoteReportingConfig() {
        // Falls back to an empty list when there is no stored appconfig or it has no remote
        // reporting entries.
        val remoteReportingConfig = userProfile.appConfig?.remoteReporting ?: listOf()
        Librarian.setRemoteReportingConfig(remoteReportingConfig)
    }

    /**
     * userProfile is created before anything that reads it, and Provider.static must be assigned
     * before onCreate reads Provider.static.userProfile. This method also relies on
     * applicationLifecycle already being set, since ForegroundToastPoster receives it.
     */
    private fun setUpBaseConfigurations(application: Application) {
        RxJavaUtils.setUndeliverableExceptionHandler()
        DebugMode.setDebugModeIfNeeded(application, AndroidVersionUtils.legacyPreferences(application))
        userProfile = UserProfile.newInstance(application)
        val legacyPreferences = AndroidVersionUtils.legacyPreferences(application)
        val appdataNetworking = AppdataNetworkingImpl(application)
        val urlAsyncFactory = UrlAsyncFactory(appdataNetworking)
        val newsSourcesLoader = AssetPackSource()
        val notificationConfigProvider = PushNotificationConfigProvider(userProfile)
        val toastPoster = ForegroundToastPoster(application, applicationLifecycle)
        notificationRequestHandler = NotificationRequestHandler(appdataNetworking, notificationConfigProvider)
        val appInstallIdentifier = AppInstallIdentifier(legacyPreferences)

        // Runs before LocaleContext is built, so any override is already the default locale when
        // LocaleContext is created.
        val overrideLocale = getPreferredLocale(application)
        val localeContext = LocaleContext(application, overrideLocale)

        // Both the HTML provider and the URL interceptor take lambdas that look up
        // Provider.adManager on each call, so an ad manager set later is still found, and they
        // yield null while none exists.
        Provider.static = StaticProvider(
            appInstallIdentifier,
            launchLogListener,
            appdataNetworking,
            // MRAID file of the ad manager, if ads have been set up
            AssetPackHtmlProvider(newsSourcesLoader) {
                Provider.adManager.get()?.let { AdsPrivateApi.getMraidFile(it) }
            },
            AssetPackProvider(newsSourcesLoader),
            FrontSectionChangeNotifier(),
            legacyPreferences,
            localeContext,
            LocalNewsFeedIdListManager(legacyPreferences),
            URLDownloadQueue("Native request queue", application),
            NotificationsManager(
                application,
                userProfile,
                legacyPreferences,
                notificationConfigProvider,
                toastPoster,
                notificationRequestHandler,
                appInstallIdentifier,
            ),
            notificationConfigProvider,
            RemoteDataUpdateCoordinator(),
            ScreenTracker(),
            standaloneState,
            toastPoster,
            urlAsyncFactory,
            userProfile,
            LocalAssetUrlInterceptor(
                { newsSourcesLoader.assetPack?.assetsDir },
                { Provider.adManager.get()?.let { AdsPrivateApi.getMraidFile(it) } },
                Executors.newSingleThreadScheduledExecutor(),
                ExecutorPool.cpuPoolExecutor,
                localeContext,
            ),
            NewsArticleHttpUrlFactory {
                // Read on each call, so later changes to the profile's prefix take effect.
                userProfile.urlInterceptionPrefix
            },
        )

        Richie.start(application.packageName, application, userProfile.storageLocation)

        val assetPackDownloader = AssetPackDownloader(
            this,
            Fetch(
                application.filesDir,
                File(application.filesDir, "fetch-temp"),
                appdataNetworking,
            ),
            newsSourcesLoader,
        )
        // Combines the appconfig fetch from the distribution endpoint with the asset pack
        // download, so updateAppConfigAndAssetPack refreshes both.
        appConfigUpdater = AppConfigUpdater(
            application,
            application.packageName,
            userProfile,
            application.getString(R.string.m_distribution_service_endpoint),
            urlAsyncFactory,
            assetPackDownloader,
        )

        // Forces light mode only when the dark-mode resource is false and the default is not
        // already MODE_NIGHT_NO.
        if (!application.resources.getBoolean(R.bool.m_allow_dark_mode) &&
            AppCompatDelegate.getDefaultNightMode() != AppCompatDelegate.MODE_NIGHT_NO
        ) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        }

        // The infix and binds tighter than !=, so this tests whether the debuggable bit is set.
        val isInDebugMode = application.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
        val isAlphaBuild = AlphaBuildSettings.isAlphaBuild
        if (isInDebugMode || isAlphaBuild) {
            WebView.setWebContentsDebuggingEnabled(true)
        }

        // The storage lambda is called right away inside setUpCrashReporting, so it takes the
        // storage location as it stands at this point.
        setUpCrashReporting(application) { userProfile.storageLocation }

        IssueRenderingLifecycle.loadNativeLibraries()

        // The log level comes from an integer resource, so it can change per build without code
        // changes.
        Log.level = application.resources.getInteger(R.integer.m_richie_log_level)

        LibraryDeployment.setAssertDebugMode()
    }

    private fun setUpCrashReporting(application: Application, storageLocationProvider: () -> StorageOption) {
        Librarian.setUpCrashReportSystem(application, storageLocationProvider())
        // Every assertion failure is reported as a plain error without the callback's argument.
        Assertions.setAssertionCallback { _ -> Librarian.reportError("Assertion failure", null) }
        setRemoteReportingConfig()
    }

    /**
     * Loops until userProfile holds an appconfig. A failed fetch still returns NotUpdated when a
     * stored config exists. When none exists, it reports a 404 or a general appconfig launch error
     * through standaloneState, waits and tries again. Updated or NotUpdated results with no stored
     * config are retried without reporting anything.
     */
    private suspend fun updateAppConfig(): AppConfigResult {
        var retryDelay = 2000L
        while (true) {
            when (val result = appConfigUpdater.updateAppConfigAndAssetPack()) {
                is AppConfigUpdater.Result.Updated -> {
                    userProfile.appConfig?.let { appConfig ->
                        return AppConfigResult.Updated(appConfig)
                    }
                }
                is AppConfigUpdater.Result.NotUpdated -> {
                    userProfile.appConfig?.let { appConfig ->
                        return AppConfigResult.NotUpdated(appConfig)
                    }
                }
                is AppConfigUpdater.Result.Failed -> {
                    userProfile.appConfig?.let { appConfig ->
                        return AppConfigResult.NotUpdated(appConfig)
                    }
                    if (result.httpStatusCode == 404) {
                        standaloneState.onAppInitializationFailed(LaunchError.APP_CONFIG_404.code)
                    } else {
                        standaloneState.onAppInitializationFailed(LaunchError.APP_CONFIG.code)
                    }
                }
            }

            Log.debug { "Waiting for $retryDelay milliseconds before trying again." }
            delay(retryDelay)

            retryDelay = makeRetryDelay(retryDelay)
        }
    }

    /**
     * When the update is blocked, the skip path relies on a stored appconfig existing, since it
     * unwraps it with !!.
     */
    private suspend fun updateAppConfigAndRestartAppIfNeeded() {
        standaloneState.setWaitingForAppconfig()

        val appConfigResult: AppConfigResult = if (!canUpdateAppConfig()) {
            Log.debug { "Skipping appconfig update due to something preventing it." }
            AppConfigResult.NotUpdated(userProfile.appConfig!!)
        } else {
            Log.debug { "Updating appconfig and asset pack." }
            updateAppConfig()
        }

        // These steps run after the config is resolved on every path: the launch step is logged,
        // deferred notification requests are sent, and remote reporting is refreshed from the new
        // config.
        launchLogListener.onStepCompleted(LaunchCompletedSteps.SYNC_APP_CONFIG.value)

        notificationRequestHandler.sendDeferredRequests()

        setRemoteReportingConfig()

        val appConfigUpdated = appConfigResult is AppConfigResult.Updated
        // A restart needs both an actual update and the config's enableAppconfigChangeRestart flag
        // set to true; NotUpdated never restarts.
        val mustRestartApp = appConfigUpdated && (userProfile.appConfig?.enableAppconfigChangeRestart == true)

        // A local copy lets the null checks below smart-cast despite the mutable field.
        val appInstance = appInstance
        // No instance means create one. An existing instance plus a restart means reset
        // standaloneState, show LaunchActivity if it is not already active, then recreate.
        // Otherwise the existing instance is kept and marked ready.
        if (appInstance == null || mustRestartApp) {
            Log.debug { "App instance does not exist or appconfig updated. Creating new instance." }

            if (appInstance != null && mustRestartApp) {
                Log.debug { "Appconfig updated with an existing instance. Relaunching app." }
                standaloneState.reset()
                if (!launchActivityTracker.isActive) {
                    startLaunchActivity(this)
                }
            }

            createAppInstance(appConfigResult)
        } else {
            Log.debug { "Appconfig not updated. Keeping existing instance." }
            standaloneState.onAppReadyToLaunch()
        }
    }

    /**
     * Moves the state back to waiting so the next foreground update starts from that state.
     */
    override fun onAppToBackground() {
        appInstance?.onAppToBackground()
        standaloneState.setWaitingForAppconfig()
    }

    /**
     * Skips the update when one is already running or when the SD card error has disabled updates.
     */
    override fun onAppToForeground() {
        if (foregroundJob != null) {
            Log.debug { "Foregrounding job already in progress, not starting a new one." }
            return
        }

        if (ignoreAppConfig) {
            Log.debug { "Ignoring appconfig updates due to error state in launch." }
            return
        }

        // The running instance receives onAppToForeground only after the config step finishes,
        // which may have replaced it.
        foregroundJob = Scopes.main.launchWithOuterScope {
            updateAppConfigAndRestartAppIfNeeded()

            appInstance?.onAppToForeground()
            foregroundJob = null
        }
    }

    override fun onCreate() {
        super.onCreate()

        // In ProcessPhoenix's restart process, no setup is done at all.
        if (ProcessPhoenix.isPhoenixProcess(this)) {
            return
        }

        // Must come before setUpBaseConfigurations, which passes applicationLifecycle to
        // ForegroundToastPoster.
        applicationLifecycle = ApplicationLifecycle(this)
        setUpBaseConfigurations(this)

        // When the chosen SD card storage is unavailable, launch goes into an error state and
        // appconfig updates stop.
        if (DataStorage.isUsingSdCardStorageButIsNotAvailable(Provider.static.userProfile.storageLocation, this)) {
            ignoreAppConfig = true
            standaloneState.setSdCardMissing()
        }
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        // Subscribes to Provider.picasso's single, so the cache is cleared once a Picasso instance
        // is available.
        Provider.picasso.single.subscribeBy(onSuccess = {
            trimPicassoCache(it)
        })
    }
}
