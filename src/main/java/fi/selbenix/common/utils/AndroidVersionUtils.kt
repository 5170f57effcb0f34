/*
 * Wraps Android calls whose form differs between API levels, picking the newer call when
 * Build.VERSION.SDK_INT allows it and the deprecated one otherwise. AndroidVersionUtils holds the
 * @JvmStatic entry points for Java callers, and the Context extensions at the end forward to them
 * for Kotlin callers. Nothing is kept between calls.
 */
package fi.selbenix.common.utils

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.hardware.display.DisplayManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Display
import androidx.core.app.NotificationManagerCompat
import fi.selbenix.common.IntSize

/**
 * Calls whose form depends on the Android version, in one place.
 */
object AndroidVersionUtils {

    @JvmStatic
    fun packageInfo(context: Context): PackageInfo =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From API 33 (TIRAMISU) the flags go in as PackageInfoFlags; 0 asks for no optional
            // fields.
            context.packageManager.getPackageInfo(context.packageName, PackageManager.PackageInfoFlags.of(0))
        } else {
            @Suppress("DEPRECATION")
            context.packageManager.getPackageInfo(context.packageName, 0)
        }

    @JvmStatic
    fun applicationInfo(context: Context): ApplicationInfo = context.applicationInfo

    /** The name of the preferences that PreferenceManager.getDefaultSharedPreferences used. */
    @JvmStatic
    fun preferencesName(context: Context): String = context.packageName + "_preferences"

    /** The app's default preferences, under the name they have always had. */
    @JvmStatic
    fun legacyPreferences(context: Context): SharedPreferences =
        context.getSharedPreferences(preferencesName(context), Context.MODE_PRIVATE)

    /**
     * True only when the active network reports NET_CAPABILITY_INTERNET, or on the older path when
     * its NetworkInfo says connected; no network gives false.
     */
    @JvmStatic
    fun isInternetConnectionAvailable(connectivityManager: ConnectivityManager): Boolean {
        val capabilities = connectivityManager.activeNetwork?.let { connectivityManager.getNetworkCapabilities(it) }
        if (capabilities != null) {
            return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        }
        // Reached when there is no active network or its capabilities can't be read; a null
        // NetworkInfo counts as offline.
        @Suppress("DEPRECATION")
        return connectivityManager.activeNetworkInfo?.isConnected == true
    }

    /** The display of [context] when it has one, otherwise the default display. */
    @JvmStatic
    fun display(context: Context): Display? {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Context.display exists from API 30 (R) and throws for contexts not tied to a
            // display, so such failures fall through to the default display.
            runCatching { context.display }.getOrNull()?.let { return it }
        }
        // With the as? cast, a missing service gives a null display rather than an exception.
        val displayManager = context.getSystemService(Context.DISPLAY_SERVICE) as? DisplayManager
        return displayManager?.getDisplay(Display.DEFAULT_DISPLAY)
    }

    /** The current size of the display in pixels. */
    @JvmStatic
    fun displaySize(context: Context): IntSize {
        // Taken from the resources' DisplayMetrics, so width and height follow the current
        // configuration, e.g. they swap when the device rotates.
        val metrics = context.resources.displayMetrics
        return IntSize(metrics.widthPixels, metrics.heightPixels)
    }

    /**
     * A thread without a Looper gets a main-thread handler instead of an exception.
     */
    @JvmStatic
    fun currentLooperHandler(): Handler = Handler(Looper.myLooper() ?: Looper.getMainLooper())

    @JvmStatic
    fun mainLooperHandler(): Handler = Handler(Looper.getMainLooper())

    @JvmStatic
    fun areNotificationsEnabled(context: Context): Boolean = NotificationManagerCompat.from(context).areNotificationsEnabled()
}

/**
 * Kotlin forms of the static calls above, for use as extensions on any Context.
 */
fun Context.packageInfo(): PackageInfo = AndroidVersionUtils.packageInfo(this)

fun Context.applicationInfo(): ApplicationInfo = AndroidVersionUtils.applicationInfo(this)

fun Context.legacyPreferences(): SharedPreferences = AndroidVersionUtils.legacyPreferences(this)

/** Like [AndroidVersionUtils.display], but throws when there is no display. */
fun Context.display(): Display = checkNotNull(AndroidVersionUtils.display(this)) { "No display" }
