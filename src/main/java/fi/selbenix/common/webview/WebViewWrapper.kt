package fi.selbenix.common.webview

import android.webkit.WebView

/** Owns a web view for a screen; [dispose] releases it when the screen goes. */
class WebViewWrapper(val view: WebView) {

    fun loadUrl(url: String) = view.loadUrl(url)

    fun loadUrl(url: String, additionalHttpHeaders: Map<String, String>) = view.loadUrl(url, additionalHttpHeaders)

    fun dispose() {
        view.stopLoading()
        (view.parent as? android.view.ViewGroup)?.removeView(view)
        view.destroy()
    }
}
