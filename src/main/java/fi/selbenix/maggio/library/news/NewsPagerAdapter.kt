/*
 * Supplies the pages of a Swiper: each entry of fragmentArticles becomes either an article page
 * hosted in a reusable WebView holder or a slot ad view. Article holders come from a recycle list
 * or the factory, are tracked in webViewHolders while shown, and load in two steps: the article
 * data is fetched in the coroutine scope, then a URL built from the local HTTP server's port is
 * posted to the main looper. The page indices from followCurrentPage drive ad prefetching for the
 * next ten pages; slot entries that get no flight are removed. The last paywall view model is kept
 * so articles loaded later get the same overlay.
 */
package fi.selbenix.maggio.library.news

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import fi.selbenix.ads.AdManager
import fi.selbenix.ads.AdView
import fi.selbenix.ads.MraidWebViewWrapper
import fi.selbenix.ads.SlotAdFlight
import fi.selbenix.common.KeyValueStore
import fi.selbenix.common.Log
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.common.utils.postDelayed
import fi.selbenix.common.webview.HorizontalScrollObserver
import fi.selbenix.editions.reader.EditionsReader
import fi.selbenix.common.rx.valueOrThrow
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.R
import fi.selbenix.maggio.library.event.WebViewHttpEventProcessor
import fi.selbenix.maggio.library.login.LoginStateProvider
import fi.selbenix.maggio.library.news.NewsArticleFragmentArticles.SwiperEntry
import fi.selbenix.maggio.library.news.paywall.PaywallMeterOverlay
import fi.selbenix.maggio.library.news.paywall.ViewModel
import fi.selbenix.maggio.library.paywall.PaywallIapContext
import io.reactivex.Single
import fi.selbenix.swiper.Swiper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

class NewsPagerAdapter(
    private val context: Context,
    internal val webViewListener: WebViewListener,
    private val dataSetListener: DataSetListener,
    private val iapContext: PaywallIapContext,
    private val fragmentArticles: NewsArticleFragmentArticles,
    private val adManager: AdManager,
    allowWebViewUserZoom: Boolean,
    ignoreSystemTextSize: Boolean,
    accessInformation: Single<String>,
    paywallInfoProvider: PaywallInfoProvider? = null,
    paywallMeterListener: PaywallMeterOverlay.Listener? = null,
    private val scope: CoroutineScope
) : Swiper.DataSource {
    /**
     * Receives WebView events; the adapter passes it to each article's wrapper configuration and
     * reports horizontal-scroll permission through it.
     */
    interface WebViewListener {
        fun onLinkClicked(url: String, publisherId: String, contentHash: String?)
        fun photoGalleryUrlIntercepted(url: String, publisherId: String, contentHash: String?): Boolean
        fun onShowCustomView(webView: WebView, view: View, callback: WebChromeClient.CustomViewCallback)
        fun onHideCustomView(webView: WebView)
        fun onOpenSignIn()
        fun onSetSwipingEnabled(isSwipingEnabled: Boolean)
        fun onAllowHorizontalScroll(allowHorizontalScroll: Boolean)
    }

    interface DataSetListener {
        fun dataSetUpdated()
    }

    private val articleWebViewFactory: ArticleWebViewFactory = ArticleWebViewFactory(context, allowWebViewUserZoom, ignoreSystemTextSize)
    /**
     * Holders currently attached as pages. Delayed loads and finished fetches check membership
     * here, so a holder removed, recycled or invalidated meanwhile is not loaded.
     */
    private val webViewHolders = HashSet<WebViewHolder>()
    /**
     * Detached holders waiting for reuse; createWebView takes them in the order they were added.
     */
    private val recycledWebViewHolders = mutableListOf<WebViewHolder>()
    private val globalKeyValueStore: KeyValueStore = EditionsReader.getGlobalKeyValueStore(context)
    internal val httpEventProcessor: WebViewHttpEventProcessor = WebViewHttpEventProcessor()
    private val newsArticleHttpUrlFactory = Provider.static.newsArticleHttpUrlFactory
    private var dataSourceListener: Swiper.DataSource.Listener? = null

    @SuppressLint("UseSparseArrays")
    private val adFlights = mutableMapOf<Int, SlotAdFlight>()
    @SuppressLint("UseSparseArrays")
    private val adViews = mutableMapOf<Int, AdView>()

    private var httpServer: NewsArticleHttpServer? = null
    /**
     * Null until the first page index arrives; updateAds does nothing while it is null.
     */
    private var currentPageIndex: Int? = null

    private var currentPageCollectorJob: Job? = null
    /**
     * Last model passed to modifyViewsIfNeededByPaywall, applied to articles whose data arrives
     * later.
     */
    private var paywallViewModel: ViewModel? = null

    /**
     * Fetches the page's full article, then loads the article page into the holder's WebView and
     * lays the paywall overlay of the last paywall view model over it. A holder handed to another
     * article meanwhile is left alone.
     */
    private suspend fun loadPageContent(entry: SwiperEntry.Article, holder: WebViewHolder) {
        val articleId = entry.article
        val data = try {
            Provider.async?.newsNetworking?.articleFeedArticle(articleId)?.valueOrThrow()
        } catch (e: Exception) {
            Log.warn("Article ${articleId.publisherId} not available: ${e.message}")
            null
        }
        // The fetch suspends, so by now the holder may have been detached or recycled for another
        // publisherId; both checks stop one article's data landing in another page.
        if (holder !in webViewHolders || holder.publisherId != articleId.publisherId) return
        holder.article = data?.article
        holder.webView.visibility = View.VISIBLE
        configureArticleMraidWebViewWrapper(holder, articleId.publisherId, articleId.contentHash, false, webViewListener, httpEventProcessor)
        loadArticleAfterDelay(holder, articleId)
        // Without article data the page still loads, but no paywall adjustment is made.
        val article = holder.article ?: return
        paywallViewModel?.let { paywallMeterOverlay?.adjustViewsForPaywall(it, holder.containerView, article) }
    }

    private fun createWebView(publisherId: String): WebViewHolder {
        // A recycled holder only gets its publisherId reset here; its old page was already blanked
        // in onDidRemovePage.
        val isRecycled = recycledWebViewHolders.isNotEmpty()
        val wrapper = if (isRecycled) {
            recycledWebViewHolders.removeAt(0).apply {
                this.publisherId = publisherId
            }
        } else {
            articleWebViewFactory.createWebViewWrapper(publisherId)
        }

        wrapper.containerView.setBackgroundColor(Color.WHITE)
        // Hidden until loadPageContent finishes fetching and makes it visible.
        wrapper.webView.visibility = View.GONE

        val webView = wrapper.webView
        if (!isRecycled && webView is HorizontalScrollObserver) {
            // A collector is launched once per newly built holder; a recycled holder keeps its
            // existing collector.
            webView.allowHorizontalScroll.onEach {
                webViewListener.onAllowHorizontalScroll(it)
            }.launchIn(scope)
        }

        return wrapper
    }

    private fun getHolderForView(view: View): WebViewHolder? {
        // Matches by identity, since the Swiper hands back the same container view it was given.
        return webViewHolders.find { holderCandidate ->
            view === holderCandidate.containerView
        }
    }

    private fun getLoginStateProvider(): LoginStateProvider? {
        return Provider.async?.loginStateProvider
    }

    internal fun loadArticleAfterDelay(webViewHolder: WebViewHolder, articleId: NewsArticleIdentification) {
        val handler = AndroidVersionUtils.mainLooperHandler()
        // Zero delay still defers the load until the main looper's current work ends; membership
        // is checked when it runs, not when it is posted.
        handler.postDelayed(0L) {
            if (webViewHolder in webViewHolders) {
                // Before setHttpServer is called the port falls back to 0.
                val port = httpServer?.listeningPort ?: 0
                val url = newsArticleHttpUrlFactory.articleUrl(port, articleId.publisherId, articleId.contentHash)
                webViewHolder.baseUrl = url
                webViewHolder.webView.loadUrl(url)
            }
        }
    }

    internal fun loadLinkAfterDelay(webViewHolder: WebViewHolder, url: String?) {
        val handler = AndroidVersionUtils.mainLooperHandler()
        handler.postDelayed({
            if (webViewHolder in webViewHolders && url != null) {
                webViewHolder.webView.loadUrl(url)
            }
        }, 0)
    }

    /**
     * Built only when both the info provider and the listener are given; otherwise every paywall
     * call on the adapter does nothing.
     */
    private val paywallMeterOverlay = if (paywallInfoProvider != null && paywallMeterListener != null) {
        PaywallMeterOverlay(
            context, globalKeyValueStore, paywallInfoProvider, paywallMeterListener, iapContext, accessInformation
        )
    } else {
        null
    }

    private fun updateAdsAfterShowingPageAtIndex(index: Int) {
        currentPageIndex = index
        updateAds()
    }

    fun followCurrentPage(
        flow: SharedFlow<Int?>
    ) {
        fun handlePage(pageIndex: Int) {
            adViews[pageIndex]?.didAppear()
            updateAdsAfterShowingPageAtIndex(pageIndex)
        }

        // Cancelling the earlier collector keeps a single flow driving page changes when this is
        // called again.
        currentPageCollectorJob?.cancel()
        currentPageCollectorJob = scope.launch {
            flow
                .mapNotNull { it }
                .collect { handlePage(it) }
        }
    }

    override fun getContentForPage(pageIndex: Int, context: Context): View {
        // An index past the end yields a blank view instead of failing.
        if (pageIndex >= getPageCount()) {
            Log.error("No article for this position.")
            return View(this@NewsPagerAdapter.context)
        }

        fragmentArticles.didShowEntryAt(pageIndex)

        return when (val entry = fragmentArticles.entries[pageIndex]) {
            is SwiperEntry.Article -> {
                // The view is returned at once with its WebView hidden; the content arrives from
                // the launched coroutine.
                val webViewHolder = createWebView(entry.article.publisherId)
                scope.launch {
                    loadPageContent(entry, webViewHolder)
                }

                getLoginStateProvider()?.addLoginStateListener(webViewHolder)
                webViewHolders.add(webViewHolder)
                webViewHolder.containerView
            }
            is SwiperEntry.SlotAd -> {
                // A slot ad shows only if updateAds already prefetched its flight; otherwise a
                // white placeholder is shown.
                val flight = adFlights[pageIndex]
                if (flight != null) {
                    AdView(context).also {
                        it.setBackgroundColor(Color.BLACK)
                        it.configure(flight, null)
                        adViews[pageIndex] = it
                    }
                } else {
                    Log.warn("No flight found for slot ad at $pageIndex")
                    View(context).also {
                        it.setBackgroundColor(Color.WHITE)
                    }
                }
            }
        }
    }

    override fun getPageCount(): Int {
        return fragmentArticles.entries.size
    }

    fun getPaywallMeterOverlay(): PaywallMeterOverlay? {
        return paywallMeterOverlay
    }

    /**
     * Drops every tracked holder without recycling it, so pending delayed loads for those holders
     * are skipped.
     */
    fun invalidate() {
        for (holder in webViewHolders) {
            getLoginStateProvider()?.removeLoginStateListener(holder)
        }
        webViewHolders.clear()

        for (adView in adViews.values) {
            adView.dispose()
        }
        adViews.clear()
    }

    fun modifyViewsIfNeededByPaywall(viewModel: ViewModel) {
        // Stored even when there is no overlay, so articles loaded later still see the latest
        // model.
        paywallViewModel = viewModel
        val overlay = paywallMeterOverlay ?: return
        for (holder in webViewHolders) {
            val article = holder.article ?: continue
            overlay.adjustViewsForPaywall(viewModel, holder.containerView, article)
        }
    }

    fun mraidWebViewWrapperAtIndex(index: Int): MraidWebViewWrapper? {
        if (fragmentArticles.entries.isEmpty()) {
            return null
        }
        if (index < 0 || index >= fragmentArticles.entries.size) {
            return null
        }
        val entry = fragmentArticles.entries[index]
        if (entry !is SwiperEntry.Article) {
            return null
        }
        // Holders are matched by publisherId, so if several share one the first found is returned.
        val holder = webViewHolders.find {
            it.publisherId == entry.article.publisherId
        }
        return holder?.mraidWebViewWrapper
    }

    override fun onDidRemovePage(view: View, pageIndex: Int) {
        // Only tagged article containers are recycled
        if (view.tag == R.id.article_swiper_webview_progress_bar_view) {
            val holder = getHolderForView(view)
            if (holder != null) {
                webViewHolders.remove(holder)
                holder.progressBar.visibility = View.INVISIBLE
                holder.webView.stopLoading()
                // Loading a blank page clears the previous article before reuse, and
                // initialUrlLoaded is reset for the next load.
                holder.webView.loadUrl("about:blank")
                holder.initialUrlLoaded = false
                recycledWebViewHolders.add(holder)
                getLoginStateProvider()?.removeLoginStateListener(holder)
            }
        }
        // Ad views are notified by page index whether or not the removed page was an article.
        adViews[pageIndex]?.didDisappear()
    }

    fun setHttpServer(httpServer: NewsArticleHttpServer) {
        dataSetListener.dataSetUpdated()
        dataSourceListener?.onDataChanged()
        // Article URLs built after this point use this server's listening port.
        this.httpServer = httpServer
        paywallMeterOverlay?.httpServer = httpServer
    }

    override fun setListener(listener: Swiper.DataSource.Listener?) {
        dataSourceListener = listener
    }

    fun updateAds() {
        val firstIndex = currentPageIndex ?: return
        var removedCount = 0
        for ((entryIndex, entry) in fragmentArticles.entries.withIndex()) {
            // Removed entries shift later positions back; if the slot at entry 1 gets no flight
            // and is removed, entry 2 is now at position 1, so index = 2 - 1 = 1.
            val index = entryIndex - removedCount
            // The window is inclusive: with firstIndex 5, positions 5 through 15 are considered.
            if (index < firstIndex || index > (firstIndex + 10)) {
                continue // Prefetch ads only for the next 10 pages
            }
            when (entry) {
                is SwiperEntry.Article -> {
                    continue
                }
                is SwiperEntry.SlotAd -> {
                    // A flight already held for this position is kept, so pages are not refilled
                    // on every update.
                    if (adFlights[index] != null) {
                        continue
                    }
                    val flight = adManager.nextFlightForSlot(entry.slotName)
                    if (flight != null) {
                        adFlights[index] = flight
                    } else {
                        removedCount++
                        fragmentArticles.removeEntry(index)
                        // remove slot from set of slots if we didnt get a flight
                    }
                }
            }
        }
    }
}
