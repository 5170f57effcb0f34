/*
 * Builds a plain-text debug report of app, device, user and timing attributes. The constructor
 * reads the display, the stored instance id and package metadata once. Callers set signedIn,
 * userToken and accessLevelAnalytics, and these are read each time appInfo() runs. appInfo()
 * threads an initially empty string through the inject functions. Each one appends name and value
 * blocks through addAttribute, so the report order follows the nesting from the innermost call
 * outward.
 */
package fi.selbenix.maggio.library.model

import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Resources
import android.os.Build
import android.view.Display
import fi.selbenix.common.Log
import fi.selbenix.common.analytics.AnalyticsUtils
import fi.selbenix.common.utils.applicationInfo
import fi.selbenix.common.utils.display
import fi.selbenix.common.utils.legacyPreferences
import fi.selbenix.common.utils.packageInfo
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.paywall.AccessLevelAnalytics
import fi.selbenix.maggio.library.util.DiskUtils
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONObject

internal class AppDebugInfoProvider(
    private val contextProvider: () -> Context,
    private val userAgent: String,
    private val appSetIdentifier: String?,
    private val userProfile: UserProfile
) {
    /**
     * Given the UTC zone in init. The quoted 000 is literal text after the milliseconds, so
     * 09:15:30.123 UTC prints as 09:15:30.123000.
     */
    private val timestampFormatDefault = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'000'", Locale.US)
    /**
     * No time zone is set for this format, so it uses the device's default zone, and the ZZZZZ
     * part carries that offset.
     */
    private val timestampFormatRFC3339 = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ", Locale.US)

    /**
     * These stay unknown when the package lookup in init fails. applicationId also stays unknown
     * if the exception comes before it is assigned.
     */
    var versionNumber = "unknown"
    var appName = "unknown"
    var applicationId = "unknown"

    val display: Display
    /**
     * Set by callers and read on every appInfo() call. The AccessLevel line is left out while this
     * is null.
     */
    var accessLevelAnalytics: AccessLevelAnalytics? = null
    var signedIn: Boolean = false
    /**
     * Reported as RichieDeviceIdentifier and empty until a caller assigns it.
     */
    var userToken: String = ""

    // Null when no global attributes are stored or they could not be parsed.
    val globalAttributes: Map<String, Any>? by lazy {
        // Computed once on first access, so global_attributes written to preferences afterwards
        // are not seen by this instance.
        try {
            val sharedPreferences = contextProvider.invoke().legacyPreferences()

            val globalAttributesStringInJSON = sharedPreferences.getString("global_attributes", null)
            val attributes = mutableMapOf<String, Any>()
            globalAttributesStringInJSON?.let {
                val jsonObject = JSONObject(it)
                // Values are stored as JSONObject returns them, so nested objects or arrays stay
                // JSON types and print through their toString.
                jsonObject.keys().forEach { key -> attributes[key] = jsonObject[key] }
                attributes
            }
        } catch (e: Exception) {
            null
        }
    }

    val firebaseInstanceId: String

    init {
        val ctx = contextProvider()
        display = ctx.display()

        val sharedPreferences = ctx.legacyPreferences()
        // Falls back to unknown both when the key is absent and when a null is stored.
        firebaseInstanceId = sharedPreferences.getString("push_instance_token", "unknown") ?: "unknown"
        try {
            // Without a package manager, version and name keep unknown, but applicationId is still
            // set.
            ctx.packageManager?.let {
                versionNumber = ctx.packageInfo().versionName.toString()
                appName = it.getApplicationLabel(ctx.applicationInfo()).toString()
            }
            applicationId = ctx.packageName
        } catch (e: PackageManager.NameNotFoundException) {
            // Only NameNotFoundException is caught, so other exceptions escape the constructor.
            Log.error("unable to get app info for analytics")
        }

        timestampFormatDefault.timeZone = TimeZone.getTimeZone("UTC")
    }

    /**
     * The innermost call runs first, so AppSetIdentifier heads the report and the disk figures end
     * it. Changing the nesting changes the output order.
     */
    fun appInfo(): String = injectDeviceInfo(
        injectAppInfo(
            injectExternalAttributes(
                injectSignedInStatus(
                    injectSystemInfo(
                        injectTimestamp(
                            injectOrientation(
                                injectGlobalAttributes(
                                    injectAppSetInfo("")
                                )
                            )
                        )
                    )
                )
            )
        )
    )

    /**
     * When appSetIdentifier is null, info passes through unchanged.
     */
    private fun injectAppSetInfo(info: String) = appSetIdentifier?.let {
        addAttribute(
            info,
            "AppSetIdentifier",
            it
        )
    } ?: info

    private fun injectGlobalAttributes(info: String): String {
        var updatedInfo: String = info

        // Entries are appended in the map's insertion order, which follows JSONObject.keys().
        globalAttributes?.entries?.forEach {
            updatedInfo = addAttribute(updatedInfo, it.key, it.value)
        }

        return updatedInfo
    }

    private fun injectOrientation(info: String): String {
        val orientation = AnalyticsUtils.getOrientationFromResolution(this.display)
        val analyticsOrientation = AnalyticsUtils.getAnalyticsOrientation(orientation)
        return addAttribute(info, "Orientation", analyticsOrientation)
    }

    private fun injectTimestamp(info: String): String {
        // One Date feeds both formats, so the UTC and local stamps describe the same instant.
        val date = Date()
        val timestamp = timestampFormatDefault.format(date)
        val updatedInfo = addAttribute(info, "Timestamp", timestamp)
        val localTimestamp = timestampFormatRFC3339.format(date)
        return addAttribute(updatedInfo, "TimestampLocalTZ", localTimestamp)
    }

    private fun injectSystemInfo(info: String): String {
        val version = Build.VERSION.RELEASE
        val updatedInfo = addAttribute(info, "OSVersion", version)
        val androidUpdatedInfo = addAttribute(updatedInfo, "IsAndroid", true)
        return addAttribute(androidUpdatedInfo, "FirebaseInstanceId", firebaseInstanceId)
    }

    private fun injectSignedInStatus(info: String): String {
        return addAttribute(info, "UserIsSignedIn", signedIn)
    }

    private fun injectExternalAttributes(info: String): String {
        val externalUserId = userProfile.externalUserId
        // A null external id is written as none, so the line is always present.
        var updatedInfo: String = addAttribute(info, "Push external id", externalUserId ?: "none")
        updatedInfo = addAttribute(updatedInfo, "RichieDeviceIdentifier", userToken)

        // Read fresh from preferences on every call, unlike globalAttributes. The jwt line appears
        // only when a value is stored.
        val jwtToken = contextProvider.invoke().legacyPreferences().getString("fi.selbenix.maggio.library.UserProfile.AUTH", null)
        jwtToken?.let { token ->
            updatedInfo = addAttribute(updatedInfo, "jwt", token)
        }

        accessLevelAnalytics?.let { accessLevelAnalytics ->
            updatedInfo = addAttribute(updatedInfo, "AccessLevel", accessLevelAnalytics.accessLevel().analyticsValue)
        }

        return updatedInfo
    }

    private fun injectAppInfo(info: String): String {
        var updatedInfo = addAttribute(info, "AppName", appName)
        updatedInfo = addAttribute(updatedInfo, "Version", versionNumber)
        updatedInfo = addAttribute(updatedInfo, "BundleID", applicationId)
        return addAttribute(updatedInfo, "UserAgent", userAgent)
    }

    private fun injectDeviceInfo(info: String): String {
        // System resources give metrics for the whole display, independent of the app context, for
        // example 1080x2400.
        val metrics = Resources.getSystem().displayMetrics
        var updatedInfo = addAttribute(info, "SCREEN_RESOLUTION", "${metrics.widthPixels}x${metrics.heightPixels}")

        updatedInfo = addAttribute(updatedInfo, "DISK_TOTAL_MB", DiskUtils.totalSpace())
        updatedInfo = addAttribute(updatedInfo, "DISK_FREE_MB", DiskUtils.freeSpace())
        return addAttribute(updatedInfo, "DISK_USED_MB", DiskUtils.usedSpace())
    }

    private fun addAttribute(info: String, name: String, value: Any): String {
        // Each attribute ends with a blank line: addAttribute("", "Version", "1.2") returns
        // "Version: 1.2\n\n".
        return "$info$name: $value\n\n"
    }
}
