/*
 * Holds the services built for one appconfig as read-only properties, together with the appConfig
 * they were built from. Only this module can create it, because the constructor is internal, and
 * the properties marked internal are hidden from other modules. The nullable services may be
 * absent, so callers check them for null before use. Every property is fixed when the object is
 * built, so services for a different appconfig need a new instance.
 */
package fi.selbenix.maggio.library

import fi.selbenix.common.interfaces.AnalyticsContextProvider
import fi.selbenix.common.interfaces.AnalyticsContextUpdater
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentInterface
import fi.selbenix.common.sharedstate.SharedStateStorage
import fi.selbenix.maggio.library.ads.AdViewProviderRegistry
import fi.selbenix.maggio.library.analytics.PreviousScreenAnalyticsDataTracker
import fi.selbenix.maggio.library.billing.PurchaseManagerFactory
import fi.selbenix.maggio.library.bookmarks.BookmarksProvider
import fi.selbenix.maggio.library.entitlements.EntitlementsProvider
import fi.selbenix.maggio.library.entitlements.PurchaseInfoProvider
import fi.selbenix.maggio.library.entitlements.TokenGateway
import fi.selbenix.maggio.library.event.ActivityLoggersCreator
import fi.selbenix.maggio.library.io.model.AppConfig
import fi.selbenix.maggio.library.login.LoginStateProvider
import fi.selbenix.maggio.library.login.oauth2.OAuth2LoginManager
import fi.selbenix.maggio.library.model.AppDebugInfoProvider
import fi.selbenix.maggio.library.model.TabGroupConfigProvider
import fi.selbenix.maggio.library.n3k.FeedStylingControllerProvider
import fi.selbenix.maggio.library.n3k.LayoutSpecProvider
import fi.selbenix.maggio.library.news.NewsFeedProviderFactory
import fi.selbenix.maggio.library.news.NewsNetworking
import fi.selbenix.maggio.library.news.analytics.NewsArticleAnalyticsDataAggregator
import fi.selbenix.maggio.library.news.cache.SettingsNewsCache
import fi.selbenix.maggio.library.news.savedarticles.SavedArticlesService
import fi.selbenix.maggio.library.paywall.NewsPaywall
import fi.selbenix.maggio.library.reviews.ReviewPromptManager

/**
 * The services one StandaloneApp builds from its appconfig, published through Provider.async.
 */
class AsyncProvider internal constructor(
    val activityLoggersCreator: ActivityLoggersCreator,
    val adViewProviderRegistry: AdViewProviderRegistry,
    val analyticsContextProvider: AnalyticsContextProvider,
    val analyticsContextUpdater: AnalyticsContextUpdater,
    internal val appInfoProvider: AppDebugInfoProvider,
    val bookmarksProvider: BookmarksProvider?,
    val layoutSpecProvider: LayoutSpecProvider,
    val entitlementsProvider: EntitlementsProvider?,
    val newsFeedProviderFactory: NewsFeedProviderFactory,
    val loginStateProvider: LoginStateProvider,
    internal val mraidContextInjection: NewsArticleAnalyticsDataAggregator?,
    val newsFeedsUpdatedNotifier: NewsFeedsUpdatedNotifier,
    internal val newsNetworking: NewsNetworking?,
    val oauth2LoginManager: OAuth2LoginManager?,
    val paywall: NewsPaywall?,
    val previousScreenAnalyticsDataTracker: PreviousScreenAnalyticsDataTracker,
    val privacyPolicyConsent: PrivacyPolicyConsentInterface?,
    val purchaseInfoProvider: PurchaseInfoProvider?,
    val purchaseManagerFactory: PurchaseManagerFactory?,
    val reviewPromptManager: ReviewPromptManager?,
    val savedArticlesService: SavedArticlesService?,
    val settingsNewsCache: SettingsNewsCache?,
    val sharedStateStorage: SharedStateStorage,
    val appConfig: AppConfig,
    val tokenGateway: TokenGateway?,
    val feedStylingControllerProvider: FeedStylingControllerProvider,
) {
    /**
     * Built once from appConfig.tabGroups. Null groups give an empty list, and a later appconfig
     * does not change it.
     */
    val tabGroupConfigProvider = TabGroupConfigProvider(appConfig.tabGroups?.toList().orEmpty())
}
