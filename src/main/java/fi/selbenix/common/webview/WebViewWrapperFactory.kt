package fi.selbenix.common.webview

import android.content.Context
import android.webkit.WebView

object WebViewWrapperFactory {
    /**
     * A web view with the app's user agent ([userAgent] when given, otherwise the one configured
     * in [CustomWebViewUserAgentHolder]) and JavaScript on or off.
     */
    @JvmStatic
    fun webViewWrapper(context: Context, userAgent: String?, javaScriptEnabled: Boolean): WebViewWrapper {
        val webView = WebView(context)
        webView.settings.javaScriptEnabled = javaScriptEnabled
        (userAgent ?: CustomWebViewUserAgentHolder.customWebViewUserAgent)?.let { webView.settings.userAgentString = it }
        return WebViewWrapper(webView)
    }
}
