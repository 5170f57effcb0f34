/*
 * Builds the per-article web view: an MRAID wrapper whose WebView is configured for zoom, DOM
 * storage and text size. It is placed full-size in a FrameLayout with a hidden, centered spinner,
 * and both are returned in a WebViewHolder. The global key-value store and the native request
 * queue are fetched once per factory and shared by every wrapper it creates.
 */
package fi.selbenix.maggio.library.news

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ProgressBar

import androidx.core.graphics.drawable.DrawableCompat

import fi.selbenix.ads.MraidWebViewWrapper
import fi.selbenix.common.Helpers
import fi.selbenix.common.KeyValueStore
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.editions.reader.EditionsReader
import fi.selbenix.googleads.registerWebViewForGoogleAds
import fi.selbenix.maggio.library.Dependencies
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.R

class ArticleWebViewFactory(
    private val context: Context,
    private val allowWebViewUserZoom: Boolean,
    private val ignoreSystemTextSize: Boolean
) {
    private val globalKeyValueStore: KeyValueStore = EditionsReader.getGlobalKeyValueStore(context)
    private val nativeRequestQueue: IUrlDownloadQueue = Provider.static.nativeRequestQueue

    /**
     * Creates a WebView wrapper inside a frame layout with a centered progress bar.
     * When [ignoreSystemTextSize] is set, the text zoom is fixed at 100%.
     */
    fun createWebViewWrapper(publisherId: String): WebViewHolder {
        val wrapper = MraidWebViewWrapper(
            context,
            globalKeyValueStore,
            nativeRequestQueue,
            true
        )

        val webView: WebView = wrapper.webView
        webView.isVerticalScrollBarEnabled = false
        webView.settings.domStorageEnabled = true
        webView.settings.setSupportZoom(allowWebViewUserZoom)
        webView.settings.builtInZoomControls = allowWebViewUserZoom
        webView.settings.displayZoomControls = false
        // Fixing text zoom at 100 keeps the page from scaling with the system font setting.
        // Otherwise the WebView default applies.
        if (ignoreSystemTextSize) {
            webView.settings.textZoom = 100
        }
        webView.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )

        val layout = FrameLayout(context).apply {
            tag = R.id.article_swiper_webview_progress_bar_view
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        }
        layout.addView(webView)

        val progressBar = ProgressBar(context)
        // The spinner is square: Helpers' conversion of 40, truncated to an Int, is used for both
        // width and height.
        val size = Helpers.convertDpToPixels(context, 40f).toInt()
        val lp = FrameLayout.LayoutParams(size, size)
        lp.gravity = Gravity.CENTER
        // Tints the indeterminate drawable light grey.
        DrawableCompat.setTint(progressBar.indeterminateDrawable, 0xffcccccc.toInt())
        // It starts hidden; configureArticleMraidWebViewWrapper shows it on progress and hides it
        // on commit, on load or on failure.
        progressBar.visibility = View.INVISIBLE
        layout.addView(progressBar, lp)

        // Google ads registration happens only when that dependency is present.
        if (Dependencies.hasGoogleAds) webView.registerWebViewForGoogleAds()

        return WebViewHolder(webView, layout, wrapper, progressBar, publisherId)
    }
}
