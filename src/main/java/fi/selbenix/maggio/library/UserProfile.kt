/*
 * Keeps user and install state in one SharedPreferences file and holds the parsed appconfig in
 * memory. newInstance restores the stored appconfig JSON. setAppConfig stores a new JSON and ETag
 * only when the JSON parses, then updates appConfig and uiConfiguration and notifies
 * appConfigObservable, which replays the latest config to new subscribers. The token setters write
 * their value first and then signal tokenObservable, which carries no value and replays nothing.
 * The other settings are read from and written to preferences on every access, with no caching.
 */
package fi.selbenix.maggio.library

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import androidx.core.content.edit
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import fi.selbenix.common.Log
import fi.selbenix.common.StorageOption
import fi.selbenix.common.analytics.http.HttpAnalyticsConfiguration
import fi.selbenix.common.appconfig.GsonProvider
import fi.selbenix.common.notifications.PushNotificationsConfiguration
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.maggio.library.entitlements.InAppPurchaseDescriptions
import fi.selbenix.maggio.library.io.AppConfigParser
import fi.selbenix.maggio.library.io.model.AppConfig
import fi.selbenix.maggio.library.io.model.SettingsViewConfiguration
import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.ui.config.ColorConfiguration
import fi.selbenix.maggio.library.ui.config.UiConfiguration
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import org.json.JSONObject

/**
 * What the app keeps about its user and installation: the stored appconfig and what comes from
 * it, tokens, purchases and settings. Everything is kept in the app's legacy preferences.
 */
class UserProfile private constructor(
    private val context: Context,
    private val preferences: SharedPreferences,
) {
    /**
     * Replays the latest appconfig to each new subscriber, and emits nothing until one has parsed.
     */
    private val appConfigSubject = BehaviorSubject.create<AppConfig>()
    private val tokenSubject = PublishSubject.create<Unit>()

    var appConfig: AppConfig? = null
        private set

    /** Emits the stored appconfig and every new one. */
    val appConfigObservable: Observable<AppConfig> = appConfigSubject

    /** Emits whenever the user's authorization or entitlements token changes. */
    val tokenObservable: Observable<Unit> = tokenSubject

    val appConfigETag: String?
        get() = preferences.getString(KEY_APPCONFIG_ETAG, null)

    /**
     * Parses and stores the appconfig. A JSON that doesn't parse keeps the previous appconfig.
     */
    fun setAppConfig(json: String, etag: String?) {
        // Returning before anything is written keeps the stored JSON and ETag matched to the
        // appConfig in memory.
        val config = parseAppConfig(json) ?: return
        preferences.edit {
            putString(KEY_APPCONFIG, json)
            // A null ETag removes the old one, so it is never paired with a different JSON.
            if (etag != null) putString(KEY_APPCONFIG_ETAG, etag) else remove(KEY_APPCONFIG_ETAG)
        }
        updateAppConfig(config)
    }

    private fun updateAppConfig(config: AppConfig) {
        // The fields are set before onNext, so subscribers that read appConfig or uiConfiguration
        // already see the new values.
        appConfig = config
        uiConfiguration = UiConfiguration(ColorConfiguration(context, config.colorsConfiguration))
        appConfigSubject.onNext(config)
    }

    private fun parseAppConfig(json: String): AppConfig? = try {
        // A null result from Gson counts as a failure. Otherwise the parsed object is also passed
        // to AppConfigParser with the same JSON, and an exception from either step is logged and
        // gives null.
        GsonProvider.defaultGson.fromJson(json, AppConfig::class.java)?.also {
            AppConfigParser(context).parse(json, it)
        }
    } catch (e: Exception) {
        Log.error("Could not parse appconfig", e)
        null
    }

    /**
     * Uses a color configuration built from null until the first appconfig is applied.
     */
    var uiConfiguration: UiConfiguration = UiConfiguration(ColorConfiguration(context, null))
        private set

    val tabConfigurations: Array<TabConfiguration>?
        get() = appConfig?.tabConfigurations

    /**
     * The tabs that belong to a tab group, in the order of the groups; all tabs when no groups are
     * configured.
     */
    val tabConfigurationsFilteredWithTabGroups: List<TabConfiguration>?
        get() {
            val config = appConfig ?: return null
            val tabs = config.tabConfigurations?.toList() ?: return null
            // Example: tabs A, B and C with groups [C] and [A] give C, A. B belongs to no group
            // and is dropped, and tabs in the same group keep their configured order because
            // sortedBy is stable.
            val groups = config.tabGroups ?: return tabs
            return tabs.filter { tab -> groups.any { it.hasTabId(tab.identifier) } }
                .sortedBy { tab -> groups.indexOfFirst { it.hasTabId(tab.identifier) } }
        }

    val httpAnalyticsConfiguration: HttpAnalyticsConfiguration?
        get() = appConfig?.httpAnalyticsConfiguration

    val settingsViewConfiguration: SettingsViewConfiguration?
        get() = appConfig?.settingsViewConfiguration

    val pushNotificationsConfiguration: PushNotificationsConfiguration?
        get() = appConfig?.pushNotificationsConfiguration

    fun isIapEnabled(): Boolean = appConfig?.isIapEnabled == true

    fun isUserLoginEnabled(): Boolean = appConfig?.isUserLoginEnabled == true

    /**
     * The host under which web views load the app's local assets: an address intercepted in the
     * web view when the appconfig enables it, else the local HTTP server.
     */
    val urlInterceptionPrefix: String
        get() = if (appConfig?.isUrlInterceptionEnabled == true) "https://${context.packageName}.app-assets" else "http://localhost"

    var storageLocation: StorageOption
        get() = StorageOption.entries.getOrNull(preferences.getInt(KEY_STORAGE, 0)) ?: StorageOption.INTERNAL
        set(value) = preferences.edit { putInt(KEY_STORAGE, value.ordinal) }

    fun getAuthorization(): String? = preferences.getString(KEY_AUTH, null)

    fun setTokenAuthorization(token: String) {
        preferences.edit { putString(KEY_AUTH, token) }
        // The token is stored before the signal, so listeners read the new value.
        tokenSubject.onNext(Unit)
    }

    /** True when the user signed in with the old token login (not OAuth2). */
    val isLegacyAuthenticated: Boolean
        get() = getAuthorization() != null

    var userName: String?
        get() = preferences.getString(KEY_USER_NAME, null)
        set(value) = preferences.edit { putString(KEY_USER_NAME, value) }

    var distfreeToken: String?
        get() = preferences.getString(KEY_DISTFREE_TOKEN, null)
        set(value) {
            preferences.edit { putString(KEY_DISTFREE_TOKEN, value) }
            // Emits even when the value is unchanged or set to null.
            tokenSubject.onNext(Unit)
        }

    /** The user id of the entitlements token (its "sub"), sent with the push registration. */
    val externalUserId: String?
        get() {
            // The token is read as a JWT, whose second dot-separated part is the payload, so
            // "h.p.s" gives "p". A token with no such part gives null.
            val payload = distfreeToken?.split('.')?.getOrNull(1) ?: return null
            return try {
                // The payload is URL-safe Base64 without padding. A missing or empty "sub", or a
                // payload that fails to decode or parse, gives null.
                JSONObject(String(Base64.decode(payload, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)))
                    .optString("sub").takeIf { it.isNotEmpty() }
            } catch (e: Exception) {
                null
            }
        }

    /**
     * Stored as JSON. A stored value that cannot be read gives null, and setting null removes the
     * stored value.
     */
    var inAppPurchaseDescriptions: InAppPurchaseDescriptions?
        get() = preferences.getString(KEY_IAP, null)?.let { runCatching { InAppPurchaseDescriptions.fromJson(it) }.getOrNull() }
        set(value) = preferences.edit { putString(KEY_IAP, value?.jsonRepresentation()) }

    /**
     * Enabled by default when never set.
     */
    var areUserVisiblePushNotificationsEnabled: Boolean
        get() = preferences.getBoolean(KEY_PUSH_ENABLED, true)
        set(value) = preferences.edit { putBoolean(KEY_PUSH_ENABLED, value) }

    var pushTopicEnableOverrides: Map<String, Boolean>?
        get() = preferences.getString(KEY_PUSH_TOPICS, null)?.let {
            // A new Gson reads a JSON object mapping string keys to booleans; setting null removes
            // the stored value.
            Gson().fromJson<Map<String, Boolean>>(it, object : TypeToken<Map<String, Boolean>>() {}.type)
        }
        set(value) = preferences.edit { putString(KEY_PUSH_TOPICS, value?.let { Gson().toJson(it) }) }

    companion object {
        /**
         * Every key shares this prefix, which keeps them apart from other entries in the same
         * preferences file.
         */
        private const val PREFIX = "fi.selbenix.maggio.library.UserProfile."
        private const val KEY_AUTH = PREFIX + "AUTH"
        private const val KEY_APPCONFIG = PREFIX + "APPCONFIG"
        private const val KEY_APPCONFIG_ETAG = PREFIX + "APPCONFIG_ETAG"
        private const val KEY_STORAGE = PREFIX + "STORAGE_LOCATION"
        private const val KEY_USER_NAME = PREFIX + "USER_NAME"
        private const val KEY_DISTFREE_TOKEN = PREFIX + "DISTFREE_TOKEN"
        private const val KEY_IAP = PREFIX + "IAP_DESCRIPTIONS"
        private const val KEY_PUSH_ENABLED = PREFIX + "PUSH_ENABLED"
        private const val KEY_PUSH_TOPICS = PREFIX + "PUSH_TOPIC_OVERRIDES"

        /** Loads the profile and the appconfig stored by an earlier run. */
        fun newInstance(context: Context): UserProfile {
            // The application context is kept when there is one, so the profile does not hold on
            // to an activity.
            val appContext = context.applicationContext ?: context
            val profile = UserProfile(appContext, AndroidVersionUtils.legacyPreferences(appContext))
            // A stored JSON that no longer parses leaves appConfig null and emits nothing.
            profile.preferences.getString(KEY_APPCONFIG, null)
                ?.let { profile.parseAppConfig(it) }
                ?.let { profile.updateAppConfig(it) }
            return profile
        }
    }
}
