/*
 * Holds the whole appconfig in one mutable object. Fields marked @SerializedName map JSON keys
 * directly. Fields marked @Transient are skipped by Gson and keep their defaults until something
 * sets them. The ad provider and books sections are stored as raw Gson trees and turned into a
 * string or a BooksConfig only when read. The helper methods answer questions about tabs and tab
 * groups from the parsed arrays.
 */
package fi.selbenix.maggio.library.io.model

import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName
import fi.selbenix.common.analytics.http.HttpAnalyticsConfiguration
import fi.selbenix.common.appconfig.AlertDescription
import fi.selbenix.common.appconfig.BooksConfig
import fi.selbenix.common.appconfig.RemoteReporting
import fi.selbenix.common.notifications.PushNotificationsConfiguration
import fi.selbenix.maggio.library.bookshelflist.BookshelfListConfig
import fi.selbenix.maggio.library.model.CmpConfig
import fi.selbenix.maggio.library.model.PrivacyPolicyChangeConsentUIConfig
import fi.selbenix.maggio.library.model.PrivacyPolicyConfiguration
import fi.selbenix.maggio.library.model.SettingsDevelopmentScreenConfig
import fi.selbenix.maggio.library.model.SpecialTabsConfiguration
import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.model.TabGroupConfig
import fi.selbenix.maggio.library.news.NewsConfig
import fi.selbenix.maggio.library.reviews.ReviewPromptConfig
import fi.selbenix.maggio.library.ui.config.AppLogoPosition
import fi.selbenix.maggio.library.ui.config.AppUiConfiguration
import fi.selbenix.maggio.library.ui.config.BottomTabBarConfiguration
import fi.selbenix.maggio.library.ui.config.NavigationMode
import fi.selbenix.maggio.library.ui.config.TopBarConfig
import fi.selbenix.maggio.library.ui.config.colors.AppColorConfiguration
import kotlinx.serialization.json.Json

/**
 * The appconfig. Gson fills the plain fields from the JSON; AppConfigParser then fills the
 * transient ones (colours, news, tabs, bars, OAuth2 ...) from the same JSON.
 */
class AppConfig {
    @SerializedName("asset_pack_manifest_url") var assetPackManifestUrl: String? = null
    @SerializedName("enable_appconfig_change_restart") var enableAppconfigChangeRestart: Boolean? = null
    @SerializedName("force_foreground_restart_identifier") var forceForegroundRestartIdentifier: String? = null
    @SerializedName("remote_reporting") var remoteReporting: List<RemoteReporting>? = null
    @SerializedName("news3000_asset") var news3000Asset: String? = null

    @SerializedName("entitlements_url") var entitlementsUrl: String? = null
    @SerializedName("entitlements_method") var entitlementsMethod: String? = null
    /**
     * Gson builds this class through its no-argument constructor, so a missing key leaves this
     * field at false. The same holds for the other non-null Booleans.
     */
    @SerializedName("disable_entitlements_refresh_in_background") var disableEntitlementsRefreshInBackground: Boolean = false
    @SerializedName("paywall") var paywallConfiguration: PaywallConfiguration? = null
    @SerializedName("authentication_url") var authenticationUrl: String? = null
    @SerializedName("registration_url") var registrationUrl: String? = null

    /**
     * The tab list is an array; getTabsForGroup and containsIssues both read it and treat null as
     * no tabs.
     */
    @SerializedName("tabs_configuration") var tabConfigurations: Array<TabConfiguration>? = null
    @SerializedName("tab_groups") var tabGroups: Array<TabGroupConfig>? = null
    @SerializedName("navigation_mode") var navigationMode: NavigationMode? = null
    @SerializedName("app_logo_position") var appLogoPosition: AppLogoPosition? = null
    @SerializedName("hide_header_on_scroll") var hideHeaderOnScroll: Boolean? = null
    @SerializedName("show_on_launch") var showOnLaunchConfigurations: List<ShowOnLaunchConfiguration>? = null
    @SerializedName("alert") var alertConfiguration: AlertDescription? = null
    @SerializedName("in_app_update") var inAppUpdateConfig: InAppUpdateConfig? = null
    @SerializedName("review_prompt") var reviewPromptConfig: ReviewPromptConfig? = null
    @SerializedName("news_cache") var newsCacheConfig: NewsCacheConfig? = null
    @SerializedName("user_zoom_adjust_enabled") var isUserZoomAdjustEnabled: Boolean? = null
    @SerializedName("url_interception_enabled") var isUrlInterceptionEnabled: Boolean? = null
    @SerializedName("disable_article_swiper_overscroll_fix") var disableArticleSwiperOverscrollFix: Boolean? = null
    @SerializedName("settings_view") var settingsViewConfiguration: SettingsViewConfiguration? = null
    @SerializedName("push_notifications") var pushNotificationsConfiguration: PushNotificationsConfiguration? = null
    @SerializedName("analytics") var httpAnalyticsConfiguration: HttpAnalyticsConfiguration? = null
    @SerializedName("privacy_policy") var privacyPolicyConfiguration: PrivacyPolicyConfiguration? = null
    /**
     * This field stays raw JSON; the typed externalCmpConfig field below is separate and Gson
     * never fills it.
     */
    @SerializedName("external_cmp") var externalCmpConfigJson: JsonElement? = null
    /**
     * This field is private; outside code reads it only as a JSON string through adProviderConfig.
     */
    @SerializedName("ad_provider_config") private var adProviderConfigJson: JsonElement? = null
    @SerializedName("bookshelf_list") var bookshelfListConfig: BookshelfListConfig? = null
    @SerializedName("bookmarks") var bookmarksConfiguration: BookmarksConfiguration? = null
    @SerializedName("editions_sdk_enabled") var isEditionsSdkEnabled: Boolean = false
    @SerializedName("editions_issue_metadata_url") var editionsIssueMetadataUrl: String? = null
    @SerializedName("iap_enabled") var isIapEnabled: Boolean = false
    @SerializedName("user_login_enabled") var isUserLoginEnabled: Boolean = false
    /**
     * This field is private and is read only through booksConfig, which decodes it again on every
     * access.
     */
    @SerializedName("books_config") private var booksConfigJson: JsonElement? = null

    /**
     * Gson skips transient fields, so every field from here down is null or false right after
     * deserialization.
     */
    @Transient var colorsConfiguration: AppColorConfiguration? = null
    @Transient var appUiConfiguration: AppUiConfiguration? = null
    @Transient var newsConfig: NewsConfig? = null
    @Transient var specialTabsConfiguration: SpecialTabsConfiguration? = null
    @Transient var topBarConfig: TopBarConfig? = null
    @Transient var bottomTabBarConfiguration: BottomTabBarConfiguration? = null
    @Transient var miniplayerConfig: MiniplayerConfig? = null
    @Transient var hasBooksConfig: Boolean = false
    @Transient var externalCmpConfig: CmpConfig? = null
    @Transient var oauth2Config: OAuth2Config? = null
    @Transient var editionsErrorAssetMapping: EditionsErrorAssetMapping? = null
    @Transient var settingsDevelopmentScreenConfig: SettingsDevelopmentScreenConfig? = null

    /** The ad providers' configuration as raw JSON. */
    val adProviderConfig: String?
        get() = adProviderConfigJson?.toString()

    /**
     * Each read serializes the Gson tree to a string and decodes it with kotlinx.serialization.
     * Unknown keys are ignored, and coerceInputValues replaces nulls or unknown enum values with
     * defaults where the target has them. Any failure gives null, as does an absent section.
     */
    val booksConfig: BooksConfig?
        get() = booksConfigJson?.let {
            try {
                booksJson.decodeFromString(BooksConfig.serializer(), it.toString())
            } catch (e: Exception) {
                null
            }
        }

    /**
     * The result is null as soon as any link in the chain is missing.
     */
    val consentUIConfig: PrivacyPolicyChangeConsentUIConfig?
        get() = privacyPolicyConfiguration?.privacyPolicyPrompt?.consentUIConfig

    /**
     * The group is matched by name. An unknown groupId, or no tab_groups, returns null, which
     * callers can tell apart from an empty list for a group with no matching tabs. Matching tabs
     * keep the order of tabConfigurations, not the group's order. For example, with groups [local]
     * and groupId "sport", the result is null.
     */
    fun getTabsForGroup(groupId: String?): List<TabConfiguration>? {
        val group = tabGroups?.firstOrNull { it.name == groupId } ?: return null
        return tabConfigurations?.filter { group.hasTabId(it.identifier) }
    }

    /** True when a tab shows e-editions. */
    fun containsIssues(): Boolean =
        tabConfigurations?.any { it.mainProductTags != null || it.productTags != null || it.springboardConfig != null } == true

    /**
     * The meter settings are required in the type. IAP products can be absent.
     */
    data class PaywallConfiguration(
        @SerializedName("meter") val newsPaywallMeterConfig: fi.selbenix.maggio.library.paywall.NewsPaywallMeterConfig,
        @SerializedName("iap_products") val iapProducts: IapProducts?,
    )

    /**
     * PurchaseInfoProviderImpl builds its product list from subscriptionProducts.
     * subscriptionGroups lists product ids by group.
     */
    data class IapProducts(
        @SerializedName("subscription_products") val subscriptionProducts: List<IapProduct>,
        @SerializedName("subscription_groups") val subscriptionGroups: List<SubscriptionGroup>?,
    )

    data class IapProduct(@SerializedName("identifier") val identifier: String)

    data class SubscriptionGroup(@SerializedName("product_ids") val productIds: List<String>)

    data class BookmarksConfiguration(@SerializedName("url") val url: String)

    /**
     * One Json instance is shared by every booksConfig read.
     */
    private companion object {
        val booksJson = Json { ignoreUnknownKeys = true; coerceInputValues = true }
    }
}
