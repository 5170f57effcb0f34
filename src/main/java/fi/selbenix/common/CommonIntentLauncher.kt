package fi.selbenix.common

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsIntent

/**
 * Opens links: web links in a Custom Tab coloured with the app's theme colour, other links (mail,
 * phone, app links) with whatever app handles them.
 */
object CommonIntentLauncher {
    private var appTheme: Int? = null

    /** [appTheme] colours the toolbar of the Custom Tabs opened later. */
    @JvmStatic
    fun configureCommonIntentLauncher(appTheme: Int) {
        this.appTheme = appTheme
    }

    @JvmStatic
    fun openUrl(url: String, context: Context?) {
        context ?: return
        val uri = Uri.parse(url)
        if (uri.scheme != "http" && uri.scheme != "https") {
            openUrlInExternalBrowser(url, context)
            return
        }
        val builder = CustomTabsIntent.Builder().setShowTitle(true)
        appTheme?.let { builder.setDefaultColorSchemeParams(CustomTabColorSchemeParams.Builder().setToolbarColor(it or 0xFF000000.toInt()).build()) }
        val intent = builder.build().intent.setData(uri)
        start(context, intent, url)
    }

    @JvmStatic
    fun openUrlInExternalBrowser(url: String, context: Context?) {
        context ?: return
        start(context, Intent(Intent.ACTION_VIEW, Uri.parse(url)), url)
    }

    private fun start(context: Context, intent: Intent, url: String) {
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Log.warn("No app opens $url", e)
        }
    }
}
