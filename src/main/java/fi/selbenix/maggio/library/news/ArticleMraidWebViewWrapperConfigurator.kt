/*
 * Attaches a listener to the holder's MRAID web view wrapper. The listener drives the holder's
 * progress bar and its initial-load flag, and routes request interception to the shared URL
 * interceptor. It forwards link, photo gallery, custom view, sign-in, swiping and event callbacks
 * to the pager's WebViewListener, tagged with the article's publisher id and content hash. The
 * listener keeps one flag of its own, while initialUrlLoaded lives on the holder.
 */
package fi.selbenix.maggio.library.news

import android.net.Uri
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView

import fi.selbenix.ads.MraidWebViewWrapper
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.event.WebViewHttpEventProcessor

fun configureArticleMraidWebViewWrapper(
    webViewHolder: WebViewHolder,
    publisherId: String,
    contentHash: String?,
    isArticleLoadedFromLink: Boolean,
    webViewListener: NewsPagerAdapter.WebViewListener,
    httpEventProcessor : WebViewHttpEventProcessor
) {
    webViewHolder.mraidWebViewWrapper.setListener(object : MraidWebViewWrapper.Listener {
        // Once a page commit has been seen, later progress updates no longer show the spinner, so
        // it cannot reappear after the content is visible.
        var onPageCommittedVisible = false

        override fun onPageCommitVisible(view: WebView, url: String) {
            webViewHolder.progressBar.visibility = View.INVISIBLE
            onPageCommittedVisible = true

        }

        override fun onProgressChanged(view: WebView, newProgress: Int) {
            if (!onPageCommittedVisible) {
                webViewHolder.progressBar.visibility = View.VISIBLE
            }
        }

        override fun onWebViewLoaded(isLocalFile: Boolean) {
            webViewHolder.progressBar.visibility = View.INVISIBLE
            // Marking the initial URL as loaded here also ends the one-time pass in
            // skipOverrideUrlLoading.
            webViewHolder.initialUrlLoaded = true
        }

        override fun onWebViewLoadFailed(errorCode: Int, description: String?, failingUrl: String?) {
            webViewHolder.progressBar.visibility = View.INVISIBLE
        }

        override fun shouldInterceptRequest(
            view: WebView, request: WebResourceRequest
        ): WebResourceResponse? {
            return Provider.static.urlInterceptor.interceptRequest(request)
        }

        // For an article opened from a link, this returns true only once, on the first call while
        // the initial URL is not yet marked loaded, and it sets the flag so later calls return
        // false. Articles not opened from a link always get false.
        override fun skipOverrideUrlLoading(webView: View, url: String): Boolean {
            if (isArticleLoadedFromLink && !webViewHolder.initialUrlLoaded) {
                webViewHolder.initialUrlLoaded = true
                return true
            } else {
                return false
            }
        }

        override fun contentInterceptedByClient(url: String): Boolean {
            var urlWithoutBaseUri: String
            val baseUri = webViewHolder.baseUrl
            // Strips the holder's base URL prefix so the gallery check sees the remainder, e.g.
            // base "a/" and url "a/b" give "b". The link handler still gets the full URL.
            if (baseUri !== null && url.startsWith(baseUri)) {
                urlWithoutBaseUri = url.substring(baseUri.length)
            } else {
                urlWithoutBaseUri = url
            }
            // Try loading a photo gallery first; otherwise handle the URL as a link click.
            if (!webViewListener.photoGalleryUrlIntercepted(urlWithoutBaseUri, publisherId, contentHash)) {
                onLinkClicked(url)
            }
            // Always reports the URL as handled, whether it went to the gallery or to the link
            // handler.
            return true
        }

        override fun onShowFileChooser(
            filePathCallback: ValueCallback<Array<Uri>>?, fileChooserParams: WebChromeClient.FileChooserParams?
        ): Boolean {
            return false
        }

        override fun onClose() {

        }

        override fun onSetConsent(consentJson: String) {
            // Decide what to do with the consent data here
        }

        override fun onEventReceived(base: String?, parameters: String?) {
            httpEventProcessor.processEvent(base, parameters, publisherId, contentHash)
        }

        override fun onConsoleMessage(message: String?) {

        }

        override fun onHideCustomView(webView: WebView) {
            webViewListener.onHideCustomView(webView)
        }

        override fun onShowCustomView(
            webView: WebView, view: View, callback: WebChromeClient.CustomViewCallback
        ) {
            webViewListener.onShowCustomView(webView, view, callback)
        }

        // Null URLs are dropped rather than forwarded.
        override fun onLinkClicked(url: String?) {
            url?.let { webViewListener.onLinkClicked(it, publisherId, contentHash) }
        }

        override fun onOpenSignIn() = webViewListener.onOpenSignIn()

        override fun onSetSwipingEnabled(isSwipingEnabled: Boolean) =
            webViewListener.onSetSwipingEnabled(isSwipingEnabled)
    })
}
