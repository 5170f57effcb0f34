package fi.selbenix.common.webview

import android.content.Context
import android.webkit.WebSettings
import fi.selbenix.common.Log

/**
 * The user agent for the app's web views: the system web view's own followed by the SDK, app name
 * and app version, so web pages can tell they are shown in the app.
 */
object CustomWebViewUserAgentHolder {
    @Volatile
    var customWebViewUserAgent: String? = null
        private set

    @JvmStatic
    fun configureCustomWebViewUserAgent(context: Context, sdkVersionNumber: String, appName: String?, appVersionNumber: String?) {
        val systemAgent = runCatching { WebSettings.getDefaultUserAgent(context) }.onFailure { Log.warn(it) }.getOrNull()
        val suffix = "RichieSDK/$sdkVersionNumber ${appName ?: context.packageName}/${appVersionNumber ?: ""}".trim()
        customWebViewUserAgent = listOfNotNull(systemAgent, suffix).joinToString(" ")
    }
}
