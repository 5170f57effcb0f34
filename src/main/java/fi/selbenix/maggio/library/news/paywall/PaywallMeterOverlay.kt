/*
 * Shows and removes a full-size transparent web view over an article container, rendering a
 * paywall or meter HTML file from an asset pack depending on the view model's state.
 * adjustViewsForPaywall is the entry point: it either removes the overlay or calls
 * setOverlayWithFile, which reuses or adds the overlay, records its view model and article,
 * attaches listeners and loads the HTML. Intercepted page URLs are parsed by
 * PurchaseFlowWebViewCallbacks and forwarded to Listener. Page loads and purchase errors push
 * products, free-story count and access data into the page through PaywallHtmlContext. The
 * viewModels map, keyed by overlay wrapper, is the shared state that the event, permission and
 * purchase-error handlers read.
 */
package fi.selbenix.maggio.library.news.paywall

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.widget.FrameLayout
import fi.selbenix.ads.MraidWebViewWrapper
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Helpers
import fi.selbenix.common.KeyValueStore
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.billing.SimpleIapProduct
import fi.selbenix.maggio.library.entitlements.PurchaseInfoProvider
import fi.selbenix.maggio.library.event.WebViewHttpEventProcessor
import fi.selbenix.maggio.library.login.LoginStateProvider
import fi.selbenix.maggio.library.news.NewsArticleFeedArticle
import fi.selbenix.maggio.library.news.NewsArticleHttpServer
import fi.selbenix.maggio.library.news.NewsArticleHttpUrlFactory
import fi.selbenix.maggio.library.news.PaywallInfoProvider
import fi.selbenix.maggio.library.paywall.AssetPackHtmlFile
import fi.selbenix.maggio.library.paywall.AssetPackHtmlProvider
import fi.selbenix.maggio.library.paywall.PaywallHtmlContext
import fi.selbenix.maggio.library.paywall.PaywallIapContext
import fi.selbenix.maggio.library.paywall.PaywallJavascriptInterface
import fi.selbenix.maggio.library.standalone.R
import io.reactivex.Single
import java.util.concurrent.Executor

@Suppress("TooManyFunctions")
class PaywallMeterOverlay(
    private val context: Context,
    private val globalKeyValueStore: KeyValueStore,
    private val paywallInfoProvider: PaywallInfoProvider,
    private val listener: Listener,
    private val iapContext: PaywallIapContext,
    private val accessInformation: Single<String>,
) : PaywallJavascriptInterface.Listener, PaywallIapContext.PurchaseErrorListener {
    /**
     * When set, the HTML is loaded with a base URL pointing at the article's assets on this
     * server's port; otherwise the file is loaded by file URI. It is read at each load, so setting
     * it later affects only later loads.
     */
    var httpServer: NewsArticleHttpServer? = null
    private val nativeRequestQueue: IUrlDownloadQueue = Provider.static.nativeRequestQueue
    private val assetPackHtmlProvider: AssetPackHtmlProvider = Provider.static.assetPackHtmlProvider
    private val newsArticleHttpUrlFactory: NewsArticleHttpUrlFactory = Provider.static.newsArticleHttpUrlFactory
    /**
     * The file read runs on fsExecutor and the WebView load is posted back to uiExecutor, because
     * WebView calls must happen on the UI thread.
     */
    private var fsExecutor: Executor = ExecutorPool.fsExecutor
    private var uiExecutor: Executor = ExecutorPool.uiExecutor
    /**
     * Maps each live overlay to the view model and article it last loaded. Insertion order decides
     * the order in which onPurchaseError refreshes overlays. Entries are added in
     * setOverlayWithFile and dropped in removeOverlay.
     */
    private val viewModels = LinkedHashMap<MraidWebViewWrapper, Pair<ViewModel, NewsArticleFeedArticle>>()

    interface Listener {
        fun onPaywallOverlayStartPurchase(productIdentifier: String)
        fun onPaywallMeterSubscribe(params: Map<String, String>)
        fun onPaywallMeterRegister(params: Map<String, String>)
        fun onPaywallMeterSignIn(params: Map<String, String>)
    }

    @SuppressLint("AddJavascriptInterface")
    @Suppress("LongMethod")
    private fun configureWrapperForArticle(viewModel: ViewModel, mraidWebViewWrapper: MraidWebViewWrapper) {
        // Exposes this object to page JavaScript, so its Listener methods such as onStartPurchase
        // can be called from the page. It is added again each time an overlay is reconfigured.
        mraidWebViewWrapper.webView.addJavascriptInterface(
            PaywallJavascriptInterface(this),
            "RichieAndroidPaywallJSI",
        )
        val wrapperListener = object : MraidWebViewWrapper.Listener {
            override fun onOpenSignIn() {
                listener.onPaywallMeterSignIn(mapOf())
            }

            override fun onClose() = Unit

            override fun onLinkClicked(url: String?) = Unit

            // Returns true for every URL, so the web view never loads it itself.
            // ReturnToFrontPage, CloseView, UniversalLink, ResetMeter and URLs that do not parse
            // are dropped without action.
            override fun contentInterceptedByClient(url: String): Boolean {
                val callback = PurchaseFlowWebViewCallbacks.onCallback(url)
                when (callback) {
                    is PurchaseFlowWebViewCallbacks.Callback.AskPermission -> {
                        handlePaywallPermissionClick(mraidWebViewWrapper)
                    }
                    is PurchaseFlowWebViewCallbacks.Callback.SignIn -> {
                        listener.onPaywallMeterSignIn(callback.params)
                    }
                    is PurchaseFlowWebViewCallbacks.Callback.Subscribe -> {
                        listener.onPaywallMeterSubscribe(callback.params)
                    }
                    is PurchaseFlowWebViewCallbacks.Callback.Register -> {
                        listener.onPaywallMeterRegister(callback.params)
                    }
                    else -> Unit
                }
                return true
            }

            override fun onShowFileChooser(
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: WebChromeClient.FileChooserParams?,
            ): Boolean = false

            // Once the page has loaded, push the current products into it, or an empty list while
            // the async provider is not ready.
            override fun onWebViewLoaded(isLocalFile: Boolean) {
                updateHtmlContext(
                    viewModel,
                    mraidWebViewWrapper,
                    purchaseInfoProvider?.allProducts ?: listOf(),
                )
            }

            override fun onWebViewLoadFailed(errorCode: Int, description: String?, failingUrl: String?) = Unit

            override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? =
                Provider.static.urlInterceptor.interceptRequest(request)

            override fun skipOverrideUrlLoading(webView: View, url: String): Boolean = false

            override fun onHideCustomView(webView: WebView) = Unit

            override fun onProgressChanged(view: WebView, newProgress: Int) = Unit

            override fun onShowCustomView(webView: WebView, view: View, callback: WebChromeClient.CustomViewCallback) =
                Unit

            override fun onSetSwipingEnabled(isSwipingEnabled: Boolean) = Unit

            override fun onSetConsent(consentJson: String) = Unit

            override fun onConsoleMessage(message: String?) = Unit

            override fun onPageCommitVisible(view: WebView, url: String) = Unit

            override fun onEventReceived(base: String?, parameters: String?) {
                // Events from an overlay that is no longer in viewModels are ignored.
                val (_, article) = viewModels[mraidWebViewWrapper] ?: return
                webViewHttpEventProcessor.processEvent(
                    base,
                    parameters,
                    article.publisherId,
                    contentHash = null,
                )
            }
        }
        mraidWebViewWrapper.setListener(wrapperListener)
    }

    fun adjustViewsForPaywall(viewModel: ViewModel, containerView: ViewGroup, article: NewsArticleFeedArticle) {
        // NONE, METER_STRIP and PAYWALL use no web overlay, so any existing one is torn down; each
        // overlay state loads its own HTML file.
        when (viewModel.state) {
            ViewModel.State.NONE, ViewModel.State.METER_STRIP, ViewModel.State.PAYWALL -> {
                removeOverlay(containerView)
            }
            ViewModel.State.PAYWALL_OVERLAY -> {
                setOverlayWithFile(
                    viewModel.paywallOverlayFile,
                    article,
                    viewModel,
                    containerView,
                )
            }
            ViewModel.State.METER_OVERLAY -> {
                setOverlayWithFile(viewModel.meterOverlayFile, article, viewModel, containerView)
            }
        }
    }

    private fun setOverlayWithFile(
        overlayFile: AssetPackHtmlFile?,
        article: NewsArticleFeedArticle,
        viewModel: ViewModel,
        containerView: ViewGroup,
    ) {
        // Load html into view with custom file
        if (overlayFile == null) return
        // Reusing the first tagged child keeps at most one overlay per container instead of
        // stacking a new web view on each call.
        val overlay = existingOverlay(containerView) ?: addPaywallWebView(containerView)
        val currentViewModel = viewModels[overlay]?.first
        val currentArticle = viewModels[overlay]?.second
        // Skips the reload when the same article uuid and an equal view model are already shown,
        // so rebinding with an unchanged state does not reload the page.
        if (article.uuid() == currentArticle?.uuid() && currentViewModel == viewModel) {
            return
        }
        // Recorded before loading, so onWebViewLoaded, event and permission handlers can find this
        // article.
        viewModels[overlay] = Pair(viewModel, article)
        configureWrapperForArticle(viewModel, overlay)
        val server = httpServer
        if (server != null) {
            // The base URL is built on the calling thread from the server's current port, so
            // relative asset links in the HTML resolve against the local server.
            val articleAssetsUrl = newsArticleHttpUrlFactory.articleAssets(server.listeningPort, article.publisherId, null)
            fsExecutor.execute {
                // If the asset pack has no file for this entry, nothing is loaded.
                val htmlFile = assetPackHtmlProvider.file(overlayFile) ?: return@execute
                // A file that cannot be read becomes an empty page rather than stopping the load.
                val htmlData = Helpers.loadStringFromDisk(htmlFile).orEmpty()
                uiExecutor.execute {
                    overlay.webView.loadDataWithBaseURL(
                        articleAssetsUrl,
                        htmlData,
                        "text/html; charset=UTF-8",
                        "UTF-8",
                        "",
                    )
                }
            }
        } else {
            // Without a server, the file is resolved and loaded on the calling thread.
            val htmlFile = assetPackHtmlProvider.file(overlayFile) ?: return
            overlay.webView.loadUrl(Uri.fromFile(htmlFile).toString())
        }
    }

    /**
     * Removes the view, forgets its mapping and disposes the wrapper, so later callbacks from it
     * find no article.
     */
    private fun removeOverlay(containerView: ViewGroup) {
        val existingOverlay = existingOverlay(containerView)
        if (existingOverlay != null) {
            containerView.removeView(existingOverlay.webView)
            viewModels.remove(existingOverlay)
            existingOverlay.dispose()
        }
    }

    /**
     * Fills the container with a transparent background so the article shows through transparent
     * parts of the page. The wrapper is stored as the view's tag, which is how existingOverlay
     * finds it later.
     */
    private fun addPaywallWebView(containerView: ViewGroup): MraidWebViewWrapper {
        val overlay = MraidWebViewWrapper(context, globalKeyValueStore, nativeRequestQueue)
        val view = overlay.webView
        val overlayLayoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT,
        )
        view.layoutParams = overlayLayoutParams
        view.setBackgroundColor(Color.TRANSPARENT)
        view.tag = overlay
        view.id = R.id.m_paywall_overlay_web_view
        containerView.addView(view)
        return overlay
    }

    /**
     * Returns the first child whose tag is an overlay wrapper, or null if there is none. This
     * depends on addPaywallWebView setting that tag.
     */
    private fun existingOverlay(containerView: ViewGroup): MraidWebViewWrapper? {
        (0 until containerView.childCount).forEach { index ->
            val tag = containerView.getChildAt(index).tag

            if (tag is MraidWebViewWrapper) {
                return tag
            }
        }
        return null
    }

    /**
     * Waits for the access information Single and then writes the free stories left, products and
     * login state into the page. Each call subscribes again, and only success is handled.
     */
    private fun updateHtmlContext(viewModel: ViewModel, mraidWebViewWrapper: MraidWebViewWrapper, iapProducts: Collection<SimpleIapProduct>) {
        accessInformation.subscribeBy(
            onSuccess = { accessInformation ->
                PaywallHtmlContext.updateContext(
                    mraidWebViewWrapper,
                    viewModel.freeStoriesLeft,
                    iapProducts,
                    accessInformation = accessInformation,
                    loginStateProvider = loginStateProvider,
                    isRestoring = false,
                    iapContext = iapContext,
                )
            },
        )
    }

    /**
     * Read from the async provider on each access, so these stay null until it exists.
     */
    private val loginStateProvider: LoginStateProvider?
        get() = Provider.async?.loginStateProvider

    private val purchaseInfoProvider: PurchaseInfoProvider?
        get() = Provider.async?.purchaseInfoProvider

    @Suppress("EmptyFunctionBlock")
    override fun onSignIn(email: String, userToken: String) {
    }

    @Suppress("EmptyFunctionBlock")
    override fun onRestorePurchases() {
    }

    override fun onStartPurchase(productIdentifier: String) {
        listener.onPaywallOverlayStartPurchase(productIdentifier)
    }

    /**
     * Marks only the failed product as PURCHASE_ERROR and refreshes every tracked overlay. For
     * example, products a and b with a failure on b give a unchanged and b in PURCHASE_ERROR.
     */
    override fun onPurchaseError(productIdentifier: String) {
        viewModels.forEach { (mraidWebViewWrapper: MraidWebViewWrapper, pair: Pair<ViewModel, NewsArticleFeedArticle>?) ->
            pair?.let { (viewModel: ViewModel) ->
                val products = purchaseInfoProvider?.allProducts ?: listOf()
                val updatedProducts = products.map {
                    if (it.id == productIdentifier) {
                        it.copy(state = SimpleIapProduct.State.PURCHASE_ERROR)
                    } else {
                        it
                    }
                }
                updateHtmlContext(viewModel, mraidWebViewWrapper, updatedProducts)
            }
        }
    }

    /**
     * Uses the article recorded for this overlay and does nothing if the overlay is not tracked.
     */
    private fun handlePaywallPermissionClick(overlay: MraidWebViewWrapper) {
        val (_, article) = viewModels[overlay] ?: return
        paywallInfoProvider.requestMeteredAccessToArticle(article.makeArticle())
    }

    private val webViewHttpEventProcessor = WebViewHttpEventProcessor()
}
