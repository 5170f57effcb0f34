/*
 * Lazily builds the SDK's shared services and caches each as a Deferred, so concurrent and later
 * callers share one result. Each public getter returns the stored job's result if there is one;
 * otherwise it starts the work with asyncWithOuterScope on Scopes.main, stores the Deferred and
 * awaits it. The downloaded app config is the root dependency: the ad manager needs it, editions
 * needs both, and the book library pulls all three through the same cached getters. When
 * adManager, editions or books fail, they clear their own field so the next call starts over.
 */
package fi.selbenix

import android.content.Context
import fi.selbenix.ads.AdManager
import fi.selbenix.booklibraryui.BindingOverrideAdapterFactory
import fi.selbenix.booklibraryui.BookLibraryController
import fi.selbenix.booklibraryui.BookOpening
import fi.selbenix.booklibraryui.CategoryListIconProvider
import fi.selbenix.booklibraryui.analytics.BooksAnalyticsEventListener
import fi.selbenix.booklibraryui.analytics.EditionsEventLogger
import fi.selbenix.booklibraryui.binding.DataBindingValueProvider
import fi.selbenix.booklibraryui.library.EditionsBooksContext
import fi.selbenix.booklibraryui.library.EditionsInitToken
import fi.selbenix.common.Log
import fi.selbenix.common.Scopes
import fi.selbenix.common.StorageOption
import fi.selbenix.common.appconfig.AdsConfig
import fi.selbenix.common.appconfig.AppconfigDownload
import fi.selbenix.common.appconfig.AppconfigStore
import fi.selbenix.common.appconfig.SdkConfig
import fi.selbenix.common.appconfig.UrlProvider
import fi.selbenix.common.coroutines.asyncWithOuterScope
import fi.selbenix.common.networking.AppdataNetworkingImpl
import fi.selbenix.common.networking.NetworkStateProvider
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.editions.AnalyticsListener
import fi.selbenix.editions.Editions
import fi.selbenix.editions.EditionsConfiguration
import fi.selbenix.editions.reader.bookmarks.BookmarksGateway
import kotlinx.coroutines.Deferred
import kotlin.coroutines.suspendCoroutine

/**
 * storageLocation is used only when creating the ad manager.
 */
internal class SdkFactory(
    applicationIdentifier: String,
    context: android.content.Context,
    private val storageLocation: StorageOption = StorageOption.INTERNAL,
) {
    /**
     * Only the application context is kept and handed to every service, so the factory does not
     * hold on to a shorter-lived context, such as an Activity, that was passed in.
     */
    private val context = context.applicationContext

    /**
     * The config store and the download both receive this same preferences instance.
     */
    private val preferences =
        this.context.getSharedPreferences("richie-sdk-appconfig", Context.MODE_PRIVATE)

    internal val appconfigStore = AppconfigStore(AdsConfig.serializer(), preferences)

    private val appdataNetworking = AppdataNetworkingImpl(this.context)

    /**
     * The same networking object fills two separate parameters of the download.
     */
    private val appconfigDownload = AppconfigDownload(
        UrlProvider.appConfigUrl(this.context, applicationIdentifier),
        appdataNetworking, appdataNetworking, appconfigStore, preferences, NetworkStateProvider(this.context)
    )

    /**
     * This is an internal var, so other code in the module can read or replace it. Null means no
     * download has been started.
     */
    internal var appconfigDownloadJob: Deferred<SdkConfig>? = null

    private var adsJob: Deferred<AdManager>? = null

    internal var editionsInitJob: Deferred<Editions>? = null

    private var booksJob: Deferred<BookLibraryController>? = null

    /**
     * Reuses a download that has already been started. Otherwise it turns the callback-based
     * download into a suspend call by handing the continuation to AppconfigDownloadCallback, which
     * has to resume it. Unlike the other getters, this method does not clear appconfigDownloadJob
     * when the download fails.
     */
    private suspend fun appconfig() = appconfigDownloadJob?.await()
        ?: asyncWithOuterScope(Scopes.main) {
            suspendCoroutine { continuation ->
                appconfigDownload.download(AppconfigDownloadCallback(this@SdkFactory, continuation))
            }
        }.also { appconfigDownloadJob = it }.await()

    private fun createAdManager(config: SdkConfig): AdManager {
        // A config without richieAppId fails the whole chain, and callers see this exception from
        // adManager(), editions() or books().
        val appIdentifier =
            config.richieAppId ?: throw Exception("Richie app identifier not found in config")
        return AdManager.create(context, appIdentifier, storageLocation, appdataNetworking)
            .apply { setUsesSlotAds() }
    }

    private suspend fun createEditions(
        config: SdkConfig,
        adManager: AdManager,
        tokenProvider: TokenProvider,
        analyticsListener: AnalyticsListener?,
        editionsConfig: EditionsConfiguration,
        bookmarksGateway: BookmarksGateway?
    ): Editions {
        val appIdentifier =
            config.richieAppId ?: throw Exception("Richie app identifier not found in config")
        val editions = Editions(
            appIdentifier, tokenProvider, analyticsListener, context,
            adManager, editionsConfig, appdataNetworking, bookmarksGateway
        )
        // Once started, the initialization job is stored in editionsInitJob, so the field then
        // refers to this job rather than the one editions() assigned.
        return asyncWithOuterScope(Scopes.main) { initEditions(editions, this@SdkFactory) }
            .also { editionsInitJob = it }.await()
    }

    /**
     * Once a job is stored, every later caller gets its result, whether it is still running or
     * already finished.
     */
    suspend fun adManager() = adsJob?.await() ?: asyncWithOuterScope(Scopes.main) {
        try {
            val config = appconfig()
            createAdManager(config)
        } catch (e: Exception) {
            // Clearing the field before rethrowing lets the next call retry, instead of rethrowing
            // the stored failure.
            adsJob = null
            throw e
        }
    }.also { adsJob = it }.await()

    suspend fun editions(
        tokenProvider: TokenProvider,
        analyticsListener: AnalyticsListener?,
        configuration: EditionsConfiguration,
        bookmarksGateway: BookmarksGateway?
    ): Editions {
        // Once a job exists, the arguments of this call are ignored. For example, a second call
        // with a different tokenProvider still gets the Editions built with the first one.
        editionsInitJob?.let {
            return it.await()
        }
        return asyncWithOuterScope(Scopes.main) {
            try {
                val appconfig = appconfig()
                val adManager = adManager()
                val editions = createEditions(
                    appconfig, adManager, tokenProvider,
                    analyticsListener, configuration, bookmarksGateway
                )
                editions
            } catch (e: Exception) {
                // Cleared on failure like adManager() and books(), so a later call retries.
                editionsInitJob = null
                throw e
            }
        }.also { editionsInitJob = it }.await()
    }

    suspend fun books(
        tokenProvider: TokenProvider,
        analyticsListener: AnalyticsListener?,
        configuration: EditionsConfiguration,
        bookOpening: BookOpening? = null,
        categoryListIconProvider: CategoryListIconProvider? = null,
        bindingOverrideAdapterFactory: BindingOverrideAdapterFactory? = null,
        fontProvider: DataBindingValueProvider.Fonts? = null,
        colorProvider: DataBindingValueProvider.Colors? = null,
        analyticsEventListener: BooksAnalyticsEventListener? = null,
        extraCompositions: Collection<String> = emptyList()
    ): BookLibraryController {
        booksJob?.let {
            return it.await()
        }
        return asyncWithOuterScope(Scopes.main) {
            try {
                val config = appconfig()
                val appIdentifier = config.richieAppId
                    ?: throw Exception("Richie app identifier not found in config")
                val adManager = adManager()
                // A failure here is only logged, and the library is still built, just without an
                // editions context. No bookmarks gateway is passed, so if books() is the first to
                // start editions, that instance has none.
                val editions = runCatching {
                    editions(tokenProvider, analyticsListener, configuration, null)
                }.onFailure(Log::warn).getOrNull()
                val editionsContext = editions?.let {
                    EditionsBooksContext(
                        it,
                        EditionsInitToken.completed(),
                        analyticsListener as? EditionsEventLogger ?: EditionsEventLogger(adManager)
                    )
                }
                BookLibraryController(
                    context = context,
                    appConfigId = appIdentifier,
                    adManager = adManager,
                    tokenProvider = tokenProvider,
                    editionsBooksContext = editionsContext,
                    extraCompositions = extraCompositions,
                    bookOpening = bookOpening,
                    categoryListIconProvider = categoryListIconProvider,
                    bindingOverrideAdapterFactory = bindingOverrideAdapterFactory,
                    fontProvider = fontProvider,
                    colorProvider = colorProvider,
                    appdataNetworking = appdataNetworking,
                    analyticsListener = analyticsEventListener,
                )
            } catch (e: Exception) {
                // A failed editions step never reaches this point, because it is caught above.
                // Only failures from the config, the ad manager or the controller do.
                booksJob = null
                throw e
            }
        }.also { booksJob = it }.await()
    }
}
