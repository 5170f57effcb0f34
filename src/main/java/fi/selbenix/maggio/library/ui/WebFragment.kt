/*
 * Shows a tab's web content in a WebView made by WebViewWrapperFactory, with settings that
 * createWebFragment writes into the fragment arguments and onCreate reads back. loadUrl runs in a
 * coroutine on the lifecycle scope and can add the login token twice: as a URL fragment and as a
 * bearer Authorization header. It runs again whenever the login state listener fires. Links
 * followed inside the page go first to the universal link opener, and popup windows opened by a
 * user gesture are sent outside the app. The wrapper is made in onCreateView and disposed in
 * onDestroy, which also removes the login listener added in onCreate.
 */
package fi.selbenix.maggio.library.ui

import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope

import fi.selbenix.common.CommonIntentLauncher
import fi.selbenix.common.Log
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.common.utils.postDelayed
import fi.selbenix.common.webview.WebViewWrapper
import fi.selbenix.common.webview.WebViewWrapperFactory
import fi.selbenix.googleads.registerWebViewForGoogleAds
import fi.selbenix.maggio.library.Dependencies
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.login.LoginStateProvider
import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.model.UrlContent
import fi.selbenix.maggio.library.news.SelectionItemAction
import fi.selbenix.maggio.library.util.IUniversalLinkOpener

/**
 * Fragment that can hold an instance of a [WebView]. Used for Section Front tabs
 */
public class WebFragment public constructor() : Fragment(), TabConfigEquality,
    ScrollableFragment, LoginStateProvider.Listener {
    /**
     * When null, loadUrl returns at once and nothing is ever loaded.
     */
    private var contentUrl: String? = null
    /**
     * Used as the key of a "key=token" URL fragment; null means no fragment is added.
     */
    private var urlContentTokenFragmentKey: String? = null
    /**
     * calculateAdditionalHeaders only checks this for null; whichever TokenSource it holds, the
     * header is the same bearer Authorization.
     */
    private var requestToken: UrlContent.TokenSource? = null
    /**
     * Replaced on each onCreateView, which disposes the previous wrapper first.
     */
    private var webViewWrapper: WebViewWrapper? = null
    /**
     * Read from the arguments; getInt gives 0 when the key is absent.
     */
    override var position: Int = 0
        private set

    /**
     * Passed to the universal link opener, with NavigationSource.UniversalLink used when this is
     * null.
     */
    internal var navigationSource: NavigationSource? = null
    internal val mediaUploadHelper: WebViewMediaUploadHelper = WebViewMediaUploadHelper(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            contentUrl = it.getString(KEY_CONTENT_URL)
            position = it.getInt(KEY_POSITION)
            urlContentTokenFragmentKey = it.getString(KEY_URL_CONTENT_TOKEN_FRAGMENT_KEY)
            // API 33 and later use the typed getParcelable; older releases use the untyped call
            // with a safe cast, so a value of another type becomes null.
            navigationSource = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                it.getParcelable(KEY_NAVIGATION_SOURCE, NavigationSource::class.java)
            } else {
                @Suppress("DEPRECATION")
                it.getParcelable(KEY_NAVIGATION_SOURCE) as? NavigationSource
            }

            // The stored string is matched against each TokenSource.value; an unknown or missing
            // string leaves requestToken null, so no header is sent.
            requestToken = it.getString(KEY_REQUEST_TOKEN)?.let { headerKey ->
                UrlContent.TokenSource.values().find { value ->
                    value.value == headerKey
                }
            }
        }

        // If the provider is null here, no listener is added, so login changes never reload this
        // tab.
        getLoginStateProvider()?.addLoginStateListener(this)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        // Without an attached activity there is no view to build.
        val activity = activity ?: return null
        val view = WebViewWrapperFactory.webViewWrapper(activity, null, true)
        view.view.webViewClient = MaggioWebViewClient()
        // Needed for onCreateWindow below to be called for pages that open new windows.
        view.view.settings.setSupportMultipleWindows(true)
        view.view.settings.setDomStorageEnabled(true)
        view.view.webChromeClient = object : WebChromeClient() {
            override fun onCreateWindow(
                view: WebView?,
                isDialog: Boolean,
                isUserGesture: Boolean,
                resultMsg: Message?,
            ): Boolean {
                // Windows not opened by a user gesture get the default handling, which creates no
                // window.
                if (!isUserGesture) {
                    return super.onCreateWindow(view, isDialog, isUserGesture, resultMsg)
                }

                val hitTestResult = view?.hitTestResult
                // For a link hit, extra holds the link target.
                var newUrl = hitTestResult?.extra
                if (newUrl == null && view != null) {
                    // If WebView cannot determine URL, ask for the href of the focused node
                    val href = view.handler?.obtainMessage()
                    if (href != null) {
                        // The href of the focused node is read from the message data under the
                        // "url" key.
                        view.requestFocusNodeHref(href)
                        newUrl = href.data?.getString("url")
                    }
                }
                if (newUrl != null) {
                    CommonIntentLauncher.openUrl(newUrl, activity)
                } else {
                    // We can't determine the destination URL for this window. Hand it a WebView that opens its URL in the external browser.
                    openExternalUrlFromNewWebView(requireContext(), resultMsg)
                }

                // Returning true tells the WebView the window request was taken care of here.
                return true
            }

            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?,
            ): Boolean {
                // The helper's result is returned as is; false lets the WebView treat the chooser
                // as not shown.
                return mediaUploadHelper.showMediaChooserIfSupported(
                    requireContext(),
                    filePathCallback,
                    fileChooserParams,
                )
            }
        }

        if (Dependencies.hasGoogleAds) {
            view.view.registerWebViewForGoogleAds()
        }
        // Disposes any wrapper left from an earlier view before it is replaced.
        this.webViewWrapper?.dispose()
        this.webViewWrapper = view
        // Called after the assignment above so the launched coroutine finds the new wrapper.
        loadUrl()
        return view.view
    }

    private suspend fun decorateUrlIfNeeded(url: String): String {
        val loginStateProvider = getLoginStateProvider()
        val token: String? = loginStateProvider?.currentToken()

        return if (token != null && urlContentTokenFragmentKey != null) {
            Uri.parse(url).buildUpon()
                .fragment("$urlContentTokenFragmentKey=$token")
                .build().toString()
        } else {
            url
        }
    }

    /**
     * Returns an empty map when no request token type was set or when no login token is available.
     */
    private suspend fun calculateAdditionalHeaders(): Map<String, String> {
        if (requestToken == null) {
            return emptyMap()
        }

        val loginStateProvider = getLoginStateProvider()
        val token: String = loginStateProvider?.currentToken() ?: return emptyMap()

        return mapOf(
            "Authorization" to "Bearer $token"
        )
    }

    /**
     * Going through about:blank first makes the content load again even when the new URL differs
     * from the current one only in its fragment. Posting with a 0 delay defers the real load to a
     * later main looper message.
     */
    private fun forceReload(url: String, additionalHttpHeaders: Map<String, String>) {
        webViewWrapper?.loadUrl("about:blank")
        AndroidVersionUtils.mainLooperHandler().postDelayed(0) {
            webViewWrapper?.loadUrl(url, additionalHttpHeaders)
        }
    }

    /**
     * The wrapper is disposed and cleared so callbacks that run later, such as the posted reload,
     * find null and do nothing.
     */
    override fun onDestroy() {
        super.onDestroy()
        getLoginStateProvider()?.removeLoginStateListener(this)
        this.webViewWrapper?.dispose()
        this.webViewWrapper = null
    }

    /**
     * Every state change reloads, whatever the new status, so the fragment and header always use
     * the current token.
     */
    override fun onUserLoggedInStatusChanged(status: LoginStateProvider.LoginState) {
        loadUrl()
    }

    /**
     * A tab with no urlContent gives null, which matches only a fragment with a null contentUrl.
     */
    override fun matches(tabConfiguration: TabConfiguration): Boolean {
        return contentUrl == tabConfiguration.urlContent?.url?.toString()
    }

    override fun resetScroll() {
        webViewWrapper?.view?.scrollTo(0, 0)
    }

    /**
     * A null provider is treated everywhere in this class as having no login token.
     */
    private fun getLoginStateProvider(): LoginStateProvider? {
        return Provider.async?.loginStateProvider
    }

    /**
     * Calculate the correct URL and load it into the WebViewWrapper.
     */
    private fun loadUrl() {
        // A local copy is taken so the coroutine works with a non-null value.
        val contentUrl = contentUrl ?: return

        launchWithOuterScope(lifecycleScope) {
            val decoratedUrl = decorateUrlIfNeeded(contentUrl)
            val additionalHeaders = calculateAdditionalHeaders()
            // A non-null current URL means something is already loaded, so the new URL and headers
            // go through forceReload; the first load goes straight in.
            val existingUrl = webViewWrapper?.view?.url
            if (existingUrl != null) {
                forceReload(decoratedUrl, additionalHeaders)
            } else {
                webViewWrapper?.loadUrl(decoratedUrl, additionalHeaders)
            }
        }
    }

    /**
     * Inner so it can read navigationSource from the fragment.
     */
    private inner class MaggioWebViewClient constructor() : WebViewClient() {

        @Deprecated("Deprecated in Java")
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            // Returning true stops the WebView from loading the URL. Only a null opener, a null
            // result or NOT_HANDLED lets the page navigate in place.
            val urlOpener: IUniversalLinkOpener? = Provider.universalLinkOpener.value
            val itemAction = if (urlOpener != null) {
                Log.info(
                    "Trying to open URL from URL based section front: $url"
                )

                urlOpener.tryToOpenUniversalLink(
                    url,
                    navigationSource ?: NavigationSource.UniversalLink,
                    null,
                ) { _ -> } ?: SelectionItemAction.NOT_HANDLED
            } else {
                SelectionItemAction.NOT_HANDLED
            }
            return itemAction != SelectionItemAction.NOT_HANDLED
        }
    }

    /**
     * The helper WebView is never shown: it is handed to the popup only to catch its first
     * navigation. That navigation opens in the external browser when the URL is not blank, and is
     * always blocked inside the WebView.
     */
    internal fun openExternalUrlFromNewWebView(context: Context, resultMsg: Message?) {
        val transportContainerWebView = WebView(context)
        transportContainerWebView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                if (!url.isNullOrBlank()) {
                    CommonIntentLauncher.openUrlInExternalBrowser(url, context)
                }
                return true
            }
        }
        (resultMsg?.obj as? WebView.WebViewTransport)?.let { transport ->
            transport.webView = transportContainerWebView
            // Sending the message hands the helper WebView back to the page that asked for a new
            // window.
            resultMsg.sendToTarget()
        }
    }

    public companion object {
        private const val KEY_CONTENT_URL = "contenturl"
        private const val KEY_UPDATE_FRONT_TAB = "updatefronttab"
        private const val KEY_POSITION = "position"
        private const val KEY_NAVIGATION_SOURCE = "navigationsource"
        private const val KEY_URL_CONTENT_TOKEN_FRAGMENT_KEY = "urlContentTokenFragmentKey"
        private const val KEY_REQUEST_TOKEN = "requestToken"

        /**
         * contentUrl and position are always stored. Null optional values are left out of the
         * bundle, so onCreate reads them back as null.
         */
        public fun createWebFragment(
            contentUrl: String,
            position: Int,
            navigationSource: NavigationSource?,
            updateFrontTab: Boolean?,
            urlContentTokenFragmentKey: String?,
            requestToken: UrlContent.TokenSource?,
        ): WebFragment = WebFragment().apply {
            val args = Bundle()
            args.putString(KEY_CONTENT_URL, contentUrl)
            args.putInt(KEY_POSITION, position)
            navigationSource?.let {
                args.putParcelable(KEY_NAVIGATION_SOURCE, navigationSource)
            }
            updateFrontTab?.let { args.putBoolean(KEY_UPDATE_FRONT_TAB, it) }
            args.putString(KEY_URL_CONTENT_TOKEN_FRAGMENT_KEY, urlContentTokenFragmentKey)

            // The enum's value string is stored, and onCreate maps it back by matching
            // TokenSource.value.
            requestToken?.let {
                args.putString(KEY_REQUEST_TOKEN, it.value)
            }

            arguments = args
        }
    }
}
