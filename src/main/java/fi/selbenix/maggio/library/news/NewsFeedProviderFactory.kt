/*
 * Hands out feed providers through one map keyed by feed URL, guarded by synchronizing on that
 * map. Every getter except the temporal one ends in provider(), so all callers asking for the same
 * URL share one instance. Each provider gets this factory back and reaches its downloader,
 * transformer, merge caller and authorization token through it. The init block listens to
 * shared-state key changes for as long as scope lives. It force-updates each kept provider whose
 * trigger keys contain the changed key.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.common.ApplicationLifecycle
import fi.selbenix.common.Helpers
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.networking.ImpressionBeaconPoster
import fi.selbenix.common.rx.UrlSingleFactory
import fi.selbenix.common.sharedstate.SharedStateStorage
import fi.selbenix.maggio.library.entitlements.EntitlementsProvider
import fi.selbenix.maggio.library.login.oauth2.OAuth2LoginManager
import fi.selbenix.maggio.library.news.configuration.NewsFeedClientConfiguration
import fi.selbenix.maggio.library.news.configuration.NewsFeedMergeConfiguration
import io.reactivex.disposables.CompositeDisposable
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/**
 * Makes one NewsFeedProviderImpl per feed URL (kept, so every screen shares it) and temporal ones
 * for searches. A feed is updated again whenever one of its trigger keys changes in the shared
 * state storage.
 */
class NewsFeedProviderFactory(
    newsFeedQueue: IUrlDownloadQueue,
    mraidContentProvider: () -> File?,
    private val appCacheDir: String,
    val feedTransformer: FeedTransformer?,
    private val getFeedUrlForPageIdentifier: (String) -> String?,
    private val getMergeConfigForPageIdentifier: (String) -> NewsFeedMergeConfiguration?,
    private val getClientConfigForFeedUrl: (String) -> NewsFeedClientConfiguration?,
    val mergeCallerFactory: MergeCallerFactory,
    val customSectionsIds: List<String>?,
    articleImpressionTrackingDelegate: ImpressionBeaconPoster?,
    private val applicationLifecycle: ApplicationLifecycle?,
    private val entitlementsProvider: EntitlementsProvider?,
    private val oAuth2LoginManager: OAuth2LoginManager?,
    private val disposeBag: CompositeDisposable,
    scope: CoroutineScope,
    sharedStateStorage: SharedStateStorage,
) {
    val mraidFileProvider: () -> File? = mraidContentProvider
    val impressionBeaconPoster: ImpressionBeaconPoster? = articleImpressionTrackingDelegate
    internal val urlSingleFactory = UrlSingleFactory.make(newsFeedQueue)

    /**
     * Keyed by feed URL; temporal providers are never put here, so key changes never update them.
     */
    private val providers = mutableMapOf<String, NewsFeedProviderImpl>()

    init {
        // Matching providers are copied out under the lock and updated after it is released, so
        // update() never runs while the map is locked.
        sharedStateStorage.statesChanged
            .onEach { key ->
                synchronized(providers) { providers.values.filter { key in it.triggerRefreshOnStoreKeys } }
                    .forEach { it.update(force = true) }
            }
            .launchIn(scope)
    }

    /**
     * A null configuration gives null; otherwise the configuration's own trigger keys and
     * authorization flag are passed on.
     */
    fun getNewsFeedProvider(configuration: NewsFeedClientConfiguration?): NewsFeedProviderImpl? =
        configuration?.let {
            provider(it.url, it.mergeConfig, it.triggerRefreshOnStoreKeys, it.sendAuthorizationHeader)
        }

    /**
     * The authorization flag comes from the client configuration for this URL, false when there is
     * none.
     */
    fun getNewsFeedProvider(url: String, mergeConfig: NewsFeedMergeConfiguration?, triggerRefreshOnStoreKeys: Set<String>): NewsFeedProviderImpl =
        provider(url, mergeConfig, triggerRefreshOnStoreKeys, getClientConfigForFeedUrl(url)?.sendAuthorizationHeader ?: false)

    /** The provider of the feed of the tab with this identifier; null when the tab has no feed. */
    fun getNewsFeedProviderFromTabId(identifier: String): NewsFeedProviderImpl? {
        val url = getFeedUrlForPageIdentifier(identifier) ?: return null
        val clientConfig = getClientConfigForFeedUrl(url)
        // Without a client configuration the provider gets no trigger keys and sends no
        // Authorization header.
        return provider(url, getMergeConfigForPageIdentifier(identifier), clientConfig?.triggerRefreshOnStoreKeys.orEmpty(), clientConfig?.sendAuthorizationHeader ?: false)
    }

    /** A new provider that is neither kept nor stored on disk, e.g. for search results. */
    fun getTemporalFeedProvider(url: String, identifier: String?): NewsFeedProviderImpl =
        NewsFeedProviderImpl(url, identifier, null, emptySet(), false, null, this)

    private fun provider(url: String, mergeConfig: NewsFeedMergeConfiguration?, triggerKeys: Set<String>, sendAuthorizationHeader: Boolean): NewsFeedProviderImpl =
        synchronized(providers) {
            // getOrPut keeps the settings of the first request: if URL A is first asked for with
            // merge config M1 and later with M2, both calls get the provider built with M1.
            providers.getOrPut(url) {
                // The cache file is named by the SHA-256 hash of the URL under appCacheDir/feeds,
                // so each URL maps to one file name and the same URL finds its stored feed again.
                val cacheFile = File(File(appCacheDir, "feeds"), Helpers.sha256Hash(url) + ".json")
                NewsFeedProviderImpl(url, null, mergeConfig, triggerKeys, sendAuthorizationHeader, cacheFile, this)
            }
        }

    /** The OAuth2 access token when signed in that way, else the entitlements JWT. */
    internal fun authorizationToken(): String? =
        oAuth2LoginManager?.getCurrentAccessToken() ?: entitlementsProvider?.jwt
}
