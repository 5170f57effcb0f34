/*
 * Entry point that builds and wires the editions services around a single per-process instance.
 * Construction sets up the ad manager, networking, appconfig store and updater, cover and
 * disk-usage providers, then registers itself in EditionsHolder. initialize runs performInit,
 * which refreshes the appconfig and then, on the main scope, builds the catalog provider, the
 * providers that depend on it, the ad manager, reader settings, the analytics writer chain and the
 * issue downloader. Only a fully successful run completes isInitCompleted, which releases
 * updateFeed callers and the fast path of initialize. The public lateinit providers are unset
 * until performInit has built the catalog provider.
 */
package fi.selbenix.editions

import android.annotation.SuppressLint
import android.app.Application
import android.content.ContentValues
import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import fi.selbenix.ads.AdManager
import fi.selbenix.common.ApplicationLifecycle
import fi.selbenix.common.CoroutineContexts
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Log
import fi.selbenix.common.Scopes
import fi.selbenix.common.UiThreadExecutor
import fi.selbenix.common.UpdatableUiTokenProvider
import fi.selbenix.common.UserAgent
import fi.selbenix.common.analytics.EventWriter
import fi.selbenix.common.analytics.http.HttpAnalyticsConfiguration
import fi.selbenix.common.analytics.http.HttpEventLogger
import fi.selbenix.common.appconfig.AppconfigStore
import fi.selbenix.common.appconfig.EditionsConfig
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.common.coroutines.withOuterScopeContext
import fi.selbenix.common.interfaces.AppdataNetworking
import fi.selbenix.common.networking.AppdataNetworkingImpl
import fi.selbenix.common.networking.NetworkStateProvider
import fi.selbenix.common.promise.ProviderSingleWrapper
import fi.selbenix.common.rx.RxJavaUtils
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.common.sharedstate.SharedStateStorage
import fi.selbenix.common.urldownload.URLDownloadQueue
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.common.utils.RichieErrorReporting
import fi.selbenix.editions.internal.AppConfigUpdater
import fi.selbenix.editions.internal.DownloadedEditionsManagerImpl
import fi.selbenix.editions.internal.DownloadedEditionsProviderImpl
import fi.selbenix.editions.internal.EditionCoverProviderImpl
import fi.selbenix.editions.internal.EditionPresenterImpl
import fi.selbenix.editions.internal.EditionProductsProviderImpl
import fi.selbenix.editions.internal.EditionProviderImpl
import fi.selbenix.editions.internal.EditionUpdater
import fi.selbenix.editions.internal.EditionsDiskUsageProviderImpl
import fi.selbenix.editions.internal.EventSink
import fi.selbenix.editions.internal.KeepInCachePolicy
import fi.selbenix.editions.internal.OnDiskEditionsUpdater
import fi.selbenix.editions.internal.ads.EpaperAdPlacementMode
import fi.selbenix.editions.internal.ads.getEpaperAdPlacementMode
import fi.selbenix.editions.internal.entitlements.DownloadInfoProvider
import fi.selbenix.editions.internal.event.AnalyticsEventWriter
import fi.selbenix.editions.internal.event.DummyListener
import fi.selbenix.editions.internal.event.HttpEventLoggerWrapper
import fi.selbenix.editions.internal.event.MultiEventWriter
import fi.selbenix.editions.internal.io.OnDiskEditionsProvider
import fi.selbenix.editions.internal.provider.EditionsDatabaseListProvider
import fi.selbenix.editions.internal.service.IssueDownloader
import fi.selbenix.editions.internal.util.AdsPrivateApi
import fi.selbenix.editions.internal.util.DataStorage
import fi.selbenix.editions.internal.util.EditionExternalEventBroadcaster
import fi.selbenix.editions.reader.EditionsReader
import fi.selbenix.editions.reader.bookmarks.BookmarksGateway
import fi.selbenix.editions.reader.editions.CrosswordsConfig
import fi.selbenix.editions.reader.editions.EditionsReaderConfiguration
import fi.selbenix.editions.reader.model.VariantConfigurator
import io.reactivex.Single
import io.reactivex.subjects.SingleSubject
import java.util.UUID

/**
 * A second construction while EditionsHolder.instance is set throws AssertionError. Property
 * initializers and init blocks run in textual order, so anything that reads adManagerProvider or
 * appdataNetworking must be declared below the first init block.
 */
public class Editions @DiscouragedApi constructor (
    private val appId: String,
    tokenProvider: TokenProvider,
    private val analyticsListener: AnalyticsListener?,
    private val context: Context,
    adManager: AdManager?,
    configuration: EditionsConfiguration = EditionsConfiguration(),
    appdataNetworking: AppdataNetworking? = null,
    private val bookmarksGateway: BookmarksGateway? = null,
) {

    /**
     * Stays null until performInit reaches the analytics setup, so a background transition before
     * then flushes nothing.
     */
    private var analyticsEventWriter: AnalyticsEventWriter? = null

    /**
     * Assigned only inside performInit once the catalog provider exists; reading any of these
     * earlier throws UninitializedPropertyAccessException.
     */
    public lateinit var downloadedEditionsManager : DownloadedEditionsManager
        private set
    public lateinit var editionProductsProvider : EditionProductsProvider
        private set
    public lateinit var editionProvider : EditionProvider
        private set
    public lateinit var downloadedEditionsProvider : DownloadedEditionsProvider
        private set
    public lateinit var editionPresenter: EditionPresenter
        private set

    /**
     * Holds the Single of an init run still in progress so that concurrent initialize calls share
     * one run; doFinally clears it so a later call starts over.
     */
    private var initSubject : SingleSubject<Boolean>? = null
    /**
     * Only this copy changes in setConfiguration; storageLocation below is read from the
     * constructor argument, so it keeps its first value.
     */
    private var configuration : EditionsConfiguration = configuration

    //region Internal
    internal val application : Application? = context.applicationContext as? Application

    // these will be created later when we are ready to update the feed
    internal lateinit var onDiskEditionsProvider : OnDiskEditionsProvider
    /**
     * updateFeed subscribes to isInitCompleted before touching this, because it is only assigned
     * during performInit.
     */
    internal lateinit var editionUpdater : EditionUpdater
    internal lateinit var onDiskEditionsUpdater : OnDiskEditionsUpdater
    internal val mainThreadExecutor = UiThreadExecutor
    private val fsBackgroundExecutor = ExecutorPool.fsExecutor
    /**
     * Completed once, at the very end of a successful performInit; a SingleSubject keeps that
     * value, so later subscribers are called at once.
     */
    internal val isInitCompleted : SingleSubject<Unit> = SingleSubject.create()

    /**
     * Filled in the constructor when an AdManager is available, otherwise later by performInit,
     * which creates one.
     */
    internal val adManagerProvider : ProviderSingleWrapper<AdManager> = ProviderSingleWrapper()
    /**
     * The wrapper is handed to the presenter and downloads manager before the IssueDownloader
     * exists; performInit sets the downloader only near its end.
     */
    internal val issueDownloaderProvider : ProviderSingleWrapper<IssueDownloader?> = ProviderSingleWrapper()

    private val externalEventBroadcaster = EditionExternalEventBroadcaster(context)
    //endregion

    internal val storageLocation = configuration.storageLocation

    /**
     * Wraps the caller's provider; updateTokenProvider replaces the inner provider, so holders of
     * this wrapper, such as DownloadInfoProvider, keep working with the new one.
     */
    internal var tokenProvider: UpdatableUiTokenProvider = UpdatableUiTokenProvider(tokenProvider)

    // Flushes pending analytics events when the app goes to background
    private val applicationLifecycleListener = object : ApplicationLifecycle.Callbacks {
        // Sends queued analytics events when the app goes to background, so they are not held
        // while the app is inactive.
        override fun onAppToBackground() {
            analyticsEventWriter?.logPendingEvents()
        }

        override fun onAppToForeground() = Unit
    }

    /**
     * Runs before appdataNetworking is initialized, which reads adManagerProvider, so the ad
     * manager must be resolved here first.
     */
    init {
        RxJavaUtils.setUndeliverableExceptionHandler()
        // The holder is set in the last init block, so this catches any earlier completed
        // construction.
        if (EditionsHolder.instance != null) {
            throw AssertionError("Only one instance of Editions can be created during the lifetime of the hosting application")
        }
        if (adManager != null) {
            adManagerProvider.set(adManager)
        } else {
            // Falls back to an AdManager that the ads module already holds, and warns because the
            // caller should have passed it in.
            AdsPrivateApi.adManagerInstance()?.let {
                Log.warn { "Using existing AdManager instance. You should pass the existing instance in the constructor." }
                adManagerProvider.set(it)
            }
        }
    }

    private val applicationLifecycle = ApplicationLifecycle(applicationLifecycleListener)

    /**
     * Precedence: the caller's networking, then the one taken from the resolved AdManager, then a
     * new AppdataNetworkingImpl.
     */
    internal val appdataNetworking: AppdataNetworking = appdataNetworking
        ?: adManagerProvider.get()?.let { AdsPrivateApi.appdataNetworking(it) }
        ?: AppdataNetworkingImpl(context)

    private val preferences: SharedPreferences = AndroidVersionUtils.legacyPreferences(context)

    internal val appconfigStore: AppconfigStore<EditionsConfig>
    private val appConfigUpdater: AppConfigUpdater<EditionsConfig>

    init {
        // A dedicated preferences file shared by the appconfig store and its updater.
        val sharedPreferences = context.getSharedPreferences("richie-editions-appconfig", Context.MODE_PRIVATE)
        appconfigStore = AppconfigStore(EditionsConfig.serializer(), sharedPreferences)
        appConfigUpdater = AppConfigUpdater(
            context,
            appId,
            this.appdataNetworking,
            this.appdataNetworking,
            appconfigStore,
            sharedPreferences,
            NetworkStateProvider(context),
        )
    }

    /**
     * The cover provider gets a connectivity check and a cache policy that keeps covers of
     * downloaded editions.
     */
    public val editionCoverProvider: EditionCoverProvider = EditionCoverProviderImpl(
        this.appdataNetworking,
        context,
        {
            // When there is no Application or no ConnectivityManager, the check answers true, so
            // the device is treated as online.
            val connectivityManager = application?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            connectivityManager?.let { AndroidVersionUtils.isInternetConnectionAvailable(it) } ?: true
        },
        // Covers of downloaded editions are kept in the cache
        object : KeepInCachePolicy {
            // Snapshot of downloaded edition ids; while null (before prepare) every cover may be
            // removed from the cache.
            private var downloadedEditions: Collection<UUID>? = null

            // A cover is kept only if its id is in the latest snapshot; membership is checked
            // against the list from prepare, not the live set.
            override fun keepInCache(id: UUID): Boolean {
                return downloadedEditions?.contains(id) == true
            }

            override fun prepare() {
                // Reads downloadedEditionsProvider, so this may only run after performInit has
                // assigned it.
                downloadedEditions = downloadedEditionsProvider.downloadedEditions().map { it.edition.id }
            }
        },
    )

    public val editionsDiskUsageProvider: EditionsDiskUsageProvider = EditionsDiskUsageProviderImpl(
        context,
        storageLocation,
        mainThreadExecutor,
        fsBackgroundExecutor,
    )

    /**
     * Registered last, so the instance is only published after every initializer above has
     * completed without throwing.
     */
    init {
        EditionsHolder.instance = this
    }

    /**
     * Broadcasts a close request for the given edition ids from the main scope; closeEditionReader
     * passes an empty set.
     */
    private fun closeEditionReaderWithUuids(uuids: Set<UUID>) {
        Scopes.main.launchWithOuterScope {
            externalEventBroadcaster.sendCloseEdition(uuids)
        }
    }

    /**
     * Returns null when the appconfig lacks the issue-list template or the orgs, or when no
     * catalog directory is available. Every ".json" in the template becomes ".sqlite3", e.g.
     * ".../issues.json" gives ".../issues.sqlite3".
     */
    private fun configureEditionsListProvider(appConfig: EditionsConfig, appdataNetworking: AppdataNetworking): EditionsDatabaseListProvider? {
        val editionsIssueListUrlTemplate = appConfig.editionsIssueListUrlTemplate ?: return null
        val editionsOrgs = appConfig.editionsOrgs
        if (editionsOrgs == null) {
            return null
        }

        return DataStorage.catalogDatabaseDir(context, storageLocation)?.absolutePath?.let {

            EditionsDatabaseListProvider(
                catalogsDatabasePath = it,
                editionsIssueListUrlTemplate = editionsIssueListUrlTemplate.replace(".json", ".sqlite3"),
                editionOrgs = editionsOrgs.toList(),
                downloadQueue = appdataNetworking
            )
        }
    }

    /**
     * Creates the EditionsReader singleton and applies reader, crosswords and bookmark settings;
     * dynamic epaper ad placement is enabled only when the mode is DYNAMIC.
     */
    private fun configureMaggio(
        epaperAdPlacementMode: EpaperAdPlacementMode,
        crosswordsConfig: CrosswordsConfig,
        enableEditionsReader: Boolean,
        adManager: AdManager,
        bookmarksGateway: BookmarksGateway?
    ) {
        // A null display here throws NullPointerException and aborts the rest of init.
        val display  = AndroidVersionUtils.display(context)!!
        EditionsReader.configureInstance(adManager, display, context)
        EditionsReader.instance.setEditionsReaderConfiguration(
            EditionsReaderConfiguration(
                enableEditionsReader,
                crosswordsConfig,
                epaperAdPlacementMode === EpaperAdPlacementMode.DYNAMIC
            )
        )
        EditionsReader.instance.setBookmarksGateway(bookmarksGateway)
    }

    /**
     * Runs on the file-system context and removes files ending in "issues.json" next to the issues
     * JSON file; any exception is swallowed, so a failed delete does not stop init.
     */
    private suspend fun deleteJsonCatalogs() = withOuterScopeContext(CoroutineContexts.fs) {
        try {
            DataStorage.issuesJsonFile(context, storageLocation)?.parentFile?.listFiles()?.forEach { file ->
                if (file.name.endsWith("issues.json")) {
                    file.delete()
                }
            }
        } catch (ignored: Exception) { }
    }

    /**
     * Returns null when the appconfig has no analytics configuration; otherwise the logger is
     * created, set up with onCreate and has a session started before it is returned.
     */
    private fun httpEventLogger(analyticsConfiguration: HttpAnalyticsConfiguration?): HttpEventLogger? =
        analyticsConfiguration?.let {config ->
            HttpEventLogger(
                config,
                null,
                URLDownloadQueue("Editions event logger queue", context),
                UserAgent.getUserAgent(context) ?: "unknown",
                { null },
                null,
                null,
                SharedStateStorage(),
            ).apply {
                onCreate(context)
                startSession()
            }
        }

    /**
     * Every failure path completes the subject with false; success completes isInitCompleted first
     * and then the subject with true. A failed run still leaves the providers built up to that
     * point assigned, and a retry builds them again.
     */
    @SuppressLint("CheckResult")
    private fun performInit(): Single<Boolean> {
        // A run already in progress is shared; callers of the shared path get the raw subject
        // without the doFinally below.
        initSubject?. let { _initSubject ->
            return _initSubject
        }

        val _initSubject = SingleSubject.create<Boolean>()

        // The callback's result is ignored: init goes on whenever the store holds a config
        // afterwards, whatever the update's outcome.
        appConfigUpdater.updateAppConfig { _ ->
            Scopes.main.launchWithOuterScope {
                val appConfig = appconfigStore.getAppconfig()
                if (appConfig == null) {
                    RichieErrorReporting.addBreadcrumb("Editions initialization: Failed to get appconfig.")
                    _initSubject.onSuccess(false)
                    return@launchWithOuterScope
                }

                // The old JSON catalogs are removed before the SQLite-based catalog provider is
                // set up.
                deleteJsonCatalogs()
                configureEditionsListProvider(appConfig, appdataNetworking)?.let {

                    // The order is required: each provider below takes the ones assigned before
                    // it.
                    editionProvider = EditionProviderImpl(it)

                    onDiskEditionsProvider = OnDiskEditionsProvider(
                        context,
                        UiThreadExecutor,
                        ExecutorPool.fsExecutor,
                        storageLocation,
                        editionProvider,
                    )

                    editionUpdater = EditionUpdater(it, onDiskEditionsProvider)

                    editionProductsProvider = EditionProductsProviderImpl(it)

                    downloadedEditionsProvider = DownloadedEditionsProviderImpl(onDiskEditionsProvider)

                    editionPresenter = EditionPresenterImpl(
                        context,
                        onDiskEditionsProvider,
                        downloadedEditionsProvider,
                        issueDownloaderProvider
                    )

                    downloadedEditionsManager = DownloadedEditionsManagerImpl(
                        context,
                        downloadedEditionsProvider,
                        mainThreadExecutor,
                        adManagerProvider,
                        issueDownloaderProvider
                    )

                    // The casts hold because both properties were assigned Impl instances just
                    // above.
                    onDiskEditionsUpdater = OnDiskEditionsUpdater(
                        it,
                        onDiskEditionsProvider,
                        downloadedEditionsManager as DownloadedEditionsManagerImpl,
                        editionPresenter as EditionPresenterImpl,
                        ::closeEditionReaderWithUuids
                    )
                    (editionCoverProvider as? EditionCoverProviderImpl)?.purgeCache()

                    // Reloads the on-disk editions only after all dependent providers exist.
                    onDiskEditionsProvider.refresh()
                } ?: run {
                    // Without a catalog provider nothing else can be built, so init reports false.
                    RichieErrorReporting.addBreadcrumb("Editions initialization: Failed to create editions catalog provider.")
                    _initSubject.onSuccess(false)
                    return@launchWithOuterScope
                }

                // Epaper ads
                val adManager = adManagerProvider.get() ?: application?.let {
                    // The richieAppId is needed only when no AdManager was supplied or found;
                    // without it init fails.
                    val adApiKey = appConfig.richieAppId ?: run {
                        RichieErrorReporting.addBreadcrumb("Editions initialization: richieAppId not found in appconfig, if you have an AdManager instance pass it to the Editions constructor.")
                        _initSubject.onSuccess(false)
                        return@launchWithOuterScope
                    }

                    // The new AdManager is stored in the provider so the downloads manager, which
                    // holds the wrapper, sees it.
                    AdManager.create(it, adApiKey, storageLocation, appdataNetworking).also { adManager ->
                        this@Editions.adManagerProvider.set(adManager)
                        adManager.setUsesSlotAds()
                    }
                } ?: run {
                    // Reached when no AdManager exists and the context's application context is
                    // not an Application.
                    RichieErrorReporting.addBreadcrumb("Editions initialization: could not create AdManager instance due to missing Application instance.")
                    _initSubject.onSuccess(false)
                    return@launchWithOuterScope
                }

                val epaperAdPlacementMode : EpaperAdPlacementMode = getEpaperAdPlacementMode(appConfig.epaperAdPlacementMode)


                // Missing crosswords flag means disabled.
                val crosswordsEnabled = appConfig.enableCrosswords ?: false
                val crosswordsConfig = CrosswordsConfig(
                    enabled = crosswordsEnabled,
                    interactiveRemindersLimit = appConfig.crosswordsInteractiveRemindersLimit
                )

                // New reader / Maggio
                configureMaggio(epaperAdPlacementMode, crosswordsConfig, appConfig.enableEditionsReader ?: false, adManager, this@Editions.bookmarksGateway)

                // Issue downloader
                val issueDownloaderConfigProvider = IssueDownloaderConfigProvider(appConfig)
                // Every download event is ignored by this listener.
                val issueDownloaderEventListener = object : IssueDownloader.EventListener {

                    override fun onDownloadCancelled(issueValues: ContentValues) = Unit

                    override fun onDownloadResumed(issueValues: ContentValues) = Unit

                    override fun onProcessingCompleted(issueValues: ContentValues) = Unit

                    override fun onProcessingResumed(issueValues: ContentValues) = Unit

                    override fun onProcessingStopped(issueValues: ContentValues) = Unit

                    override fun onDownloadBegan(issueValues: ContentValues) = Unit

                    override fun onDownloadedIssueIsReadyToRead(issueValues: ContentValues) = Unit

                    override fun onDownloadCompleted(issueValues: ContentValues, totalDurationMS: Long) = Unit

                    override fun onDownloadFailed(issueValues: ContentValues) = Unit
                }

                // Gets the updatable token wrapper, so later token provider changes apply to
                // download info requests.
                val downloadInfoProvider = DownloadInfoProvider(
                    url = appConfig.editionsIssueMetadataUrl,
                    appdataNetworking = appdataNetworking,
                    tokenProvider = tokenProvider,
                    variants = VariantConfigurator.buildPrioritizedSupportedVariantsList(context)
                )


                // The insertion-ordered set always starts with an EventSink, fed to DummyListener
                // when no analyticsListener was given; the HTTP logger is added only when the
                // appconfig has analytics settings.
                val writers = linkedSetOf<EventWriter>(
                        EventSink(analyticsListener ?: DummyListener()),
                )
                val httpEventLogger = httpEventLogger(appConfig.analyticsConfig)
                if (httpEventLogger != null) {
                    writers.add(HttpEventLoggerWrapper(httpEventLogger))
                }
                val writer = MultiEventWriter(writers)

                // Pageview durations are sent only when the flag is exactly true; null counts as
                // false.
                val writerWrapper = AnalyticsEventWriter(
                    sendPageviewDurations = appConfig.analyticsIncludePageviewDuration == true,
                    wrapped = writer
                )

                // Stored for the background flush and shared with the reader so both write through
                // the same chain.
                analyticsEventWriter = writerWrapper
                EditionsReader.instance.eventWriter = writerWrapper

                // Setting the downloader last makes it visible through the wrapper already held by
                // the presenter and downloads manager.
                issueDownloaderProvider.set(
                    IssueDownloader(
                        context,
                        storageLocation,
                        issueDownloaderConfigProvider,
                        issueDownloaderEventListener,
                        IssueDownloader.ErrorHandler { _, _ -> },
                        IssueDownloader.MaggioConfigurator { },
                        onDiskEditionsProvider,
                        downloadInfoProvider,
                        writerWrapper,
                    )
                )

                // Completed before the init subject so that a completion callback that calls
                // updateFeed proceeds at once.
                isInitCompleted.onSuccess(Unit)
                _initSubject.onSuccess(true)
            }
        }

        // Stored so that calls during the run get this same subject.
        initSubject = _initSubject

        // Clears the stored subject when this subscription ends, so a later call after failure
        // starts a new run.
        return _initSubject.doFinally {
            // Dispose
            initSubject = null
        }
    }

    /**
     * Asks the reader to close with an empty set of edition ids.
     */
    public fun closeEditionReader() {
        closeEditionReaderWithUuids(setOf())
    }

    @DiscouragedApi
    public fun initialize(completion: (Boolean) -> Unit) {
        // After a successful init the callback runs at once, on the calling thread.
        if (isInitCompleted.hasValue()) {
            completion(true)
        } else {
            performInit().subscribeBy { val initSuccess = it ?: false
                completion(initSuccess)
            }
        }
    }

    /**
     * Storage location is captured at construction, so a change here only logs a warning.
     */
    public fun setConfiguration(configuration: EditionsConfiguration) {
        if (this.configuration.storageLocation != configuration.storageLocation) {
            Log.warn { "Changing the storage location takes effect after restarting the host app." }
        }
        this.configuration = configuration
    }

    public fun updateFeed(completion: (Boolean) -> Unit) {
        // Waits for a successful init; if init never succeeds, the completion is never called.
        isInitCompleted.subscribeBy {
            editionUpdater.updateEditions {
                completion(it ?: false)
            }
        }
    }

    public fun updateTokenProvider(tokenProvider: TokenProvider) {
        // Replaces the inner provider of the existing wrapper rather than the wrapper itself, so
        // every holder of the wrapper picks it up.
        this.tokenProvider.tokenProvider = tokenProvider
    }
}
