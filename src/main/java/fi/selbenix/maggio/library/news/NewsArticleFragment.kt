/*
 * Shows a swipeable sequence of news article pages and layers paywall, purchase, sign-in and
 * register screens, photo galleries and fullscreen web video over them. onCreate reads the
 * arguments and builds the chain: an article source driven by the asjs script, a NewsPagerAdapter
 * over it, a SwiperViewController, and a local NewsArticleHttpServer whose port goes to the
 * adapter and to each purchase flow presenter. onCreateView builds the top bar, the optional meter
 * strip and the overlay container, then attaches the controller's swiper view at the source
 * article. After that, onPageDidAppear drives most of the work: it sets currentIndex, then loads
 * the article to update the title, top bar, paywall view model and page-view analytics. Paywall
 * callbacks and user actions share currentIndex, navigationSource, navigationGesture and the
 * single tracked purchaseFlowViewPresenter. Most later methods read lateinit fields set in
 * onCreate, so they need onCreate to get past its early returns first.
 */
package fi.selbenix.maggio.library.news

import android.annotation.SuppressLint
import android.app.Activity
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import com.google.android.material.appbar.AppBarLayout
import fi.selbenix.ads.AdManager
import fi.selbenix.common.CommonIntentLauncher
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Log
import fi.selbenix.common.appconfig.ColorGroup
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.common.extensions.ifNotNullOrBlank
import fi.selbenix.common.interfaces.AnalyticsContextProvider
import fi.selbenix.common.networking.NetworkStateProvider
import fi.selbenix.common.rx.Singles
import fi.selbenix.common.rx.coroutineSingle
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.rx.valueResult
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.common.utils.postDelayed
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.analytics.PreviousScreenAnalyticsDataTracker
import fi.selbenix.maggio.library.assetpacks.AssetPack
import fi.selbenix.maggio.library.billing.PurchaseManager
import fi.selbenix.maggio.library.billing.PurchaseManagerFactory
import fi.selbenix.maggio.library.billing.purchaseWithSubscriptionUpgradeCheck
import fi.selbenix.maggio.library.event.Gesture
import fi.selbenix.maggio.library.event.onLinkClickedFromArticle
import fi.selbenix.maggio.library.io.model.AppConfig
import fi.selbenix.maggio.library.model.ArticleCloseMode
import fi.selbenix.maggio.library.n3k.removeFromParent
import fi.selbenix.maggio.library.news.analytics.PageViewAnalyticsEventWriter
import fi.selbenix.maggio.library.news.analytics.onArticlePaymeterConsumed
import fi.selbenix.maggio.library.news.analytics.onArticlesViewClosed
import fi.selbenix.maggio.library.news.configuration.NewsArticlesDisplayConfiguration
import fi.selbenix.maggio.library.news.model.NewsPhoto
import fi.selbenix.maggio.library.news.paywall.PaywallMeterOverlay
import fi.selbenix.maggio.library.news.paywall.PaywallMeterStripView
import fi.selbenix.maggio.library.news.paywall.ViewModel
import fi.selbenix.maggio.library.news.paywall.ViewModelProvider
import fi.selbenix.maggio.library.news.photogallery.PhotoGalleryFragment
import fi.selbenix.maggio.library.news.savedarticles.SavedArticlesService
import fi.selbenix.maggio.library.paywall.AssetPackHtmlFile
import fi.selbenix.maggio.library.paywall.NewsArticleAccessState
import fi.selbenix.maggio.library.paywall.NewsPaywall
import fi.selbenix.maggio.library.paywall.NewsPaywallArticleAccessStateListener
import fi.selbenix.maggio.library.paywall.NewsPaywallStateListener
import fi.selbenix.maggio.library.paywall.PaywallIapContext
import fi.selbenix.maggio.library.paywall.PurchaseFlowViewPresenter
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.FrontTabTracker
import fi.selbenix.maggio.library.ui.FrontTabTrackers
import fi.selbenix.maggio.library.ui.NavigationSource
import fi.selbenix.maggio.library.ui.OrientationControlActivity
import fi.selbenix.maggio.library.ui.ScreenTracker
import fi.selbenix.maggio.library.ui.SubscriptionRestoreUiNotifier
import fi.selbenix.maggio.library.ui.config.NavigationMode
import fi.selbenix.maggio.library.ui.config.TopBarConfig
import fi.selbenix.maggio.library.ui.manageMiniplayer
import fi.selbenix.maggio.library.ui.setupTopBarInView
import fi.selbenix.maggio.library.ui.titleModeFromNavigationSource
import fi.selbenix.maggio.library.ui.view.ConfigurableScrollingViewBehavior
import fi.selbenix.maggio.library.ui.view.ToolbarScrollIndicator
import fi.selbenix.maggio.library.util.InsetsViewModel
import fi.selbenix.maggio.library.util.UIUtils
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import fi.selbenix.swiper.Swiper
import fi.selbenix.swiper.SwiperView
import fi.selbenix.swiper.SwiperViewController
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import org.chromium.net.CronetEngine
import java.util.concurrent.Executors

/**
 * Implements several listener interfaces so that the pager adapter, the swiper, the paywall, the
 * purchase flow presenters and the meter overlay all call back into this one fragment, which holds
 * the shared page and paywall state.
 */
class NewsArticleFragment :
    Fragment(),
    NewsPagerAdapter.WebViewListener,
    Swiper.Delegate,
    NewsPagerAdapter.DataSetListener,
    PaywallInfoProvider,
    NewsPaywallArticleAccessStateListener,
    PurchaseFlowViewPresenter.Listener,
    NewsPaywallStateListener,
    PaywallMeterOverlay.Listener
{

    // Argument keys. onCreate reads all but one of them, and setStartPosition reads the source
    // article id and hash again.
    companion object {
        /**
         * Read with getBoolean, so a missing key means false and the swiper starts enabled.
         */
        const val KEY_SHOULD_DISABLE_SWIPER = "should_disable_swiper"
        const val KEY_CONTENT = "content"
        /**
         * Declared here, but no method in this class reads it.
         */
        const val KEY_UNIVERSAL_LINK_PARSER_JS = "articles_link_id_extractor_js"
        const val KEY_FORCED_BACK_TITLE = "forced_back_title"
        const val KEY_GROUP_ID = "group_id"
        const val KEY_NEWS_DISPLAY_CONFIGURATION = "news_display_configuration"
        const val KEY_NAVIGATION_SOURCE = "navigation_source"
        const val KEY_SOURCE_FEED_URL = "source_feed_url"
        const val KEY_SOURCE_ARTICLE_PUBLISHER_ID = "source_article_publisher_id"
        const val KEY_SOURCE_ARTICLE_CONTENT_HASH = "source_article_content_hash"
        /**
         * Read with getInt, which returns 0 for a missing key. Only an explicit negative value
         * makes onCreate search for the source article instead.
         */
        const val KEY_SOURCE_ARTICLE_FEED_INDEX = "source_article_feed_index"
        /**
         * When true, the close button is used and the title is blank, whatever the configured
         * close mode is.
         */
        const val KEY_MODAL = "modal"
        /**
         * Read with a default of true. When false, updateFrontTabTracker does nothing.
         */
        const val KEY_UPDATE_FRONT_TAB = "update_front_tab"
    }

    // Shared with the activity. Its top inset becomes the top padding of the top bar content while
    // the view exists.
    private val insetsViewModel: InsetsViewModel by activityViewModels()
    private val localeContext = Provider.static.localeContext
    private var swiperView: SwiperView? = null
    private var swiperController: SwiperViewController? = null
    // Holds paywall view model, metered access, top bar and saved-article subscriptions. It is
    // cleared in onDestroyView, so these end with the view even though the fragment may live on.
    private val disposeBag = CompositeDisposable()
    private var toolbarScrollIndicator: ToolbarScrollIndicator? = null
    private var topBarContainer: FrameLayout? = null
    private var topBar: View? = null
    private var titleView: TextView? = null
    // Non-private and assigned in onCreateView. Its visibility follows whether the current page
    // resolves to an article.
    var shareArticleButton: ImageButton? = null
    private var newsPagerAdapter: NewsPagerAdapter? = null
    // Created and started in onCreate and stopped in onDestroy. Its listening port goes to every
    // purchase flow presenter and it serves the full article used for gallery URLs.
    private var httpServer: NewsArticleHttpServer? = null
    // Page-view analytics writer. onClose is called on every pause and again on destroy.
    private val eventListener = PageViewAnalyticsEventWriter()

    private val newsPaywallHtmlProvider = Provider.static.assetPackHtmlProvider

    private lateinit var adManager: AdManager

    // Fetched again on each read. onCreate dereferences it with !!, so it must be available when
    // the swiper is built.
    private val newsCronetEngine: CronetEngine?
        get() = Provider.sharedCronetEngine.get()

    private val assetPack: AssetPack?
        get() = Provider.static.assetPackProvider.assetPack

    private var forcedBackTitle: String? = null
    private var paywallMeterStripView: PaywallMeterStripView? = null
    // Set when metered access is requested for an article. newsPaywallDidChangeAccessState takes
    // and clears it. A page appearance or a general paywall state change also clears it, which
    // drops a pending page view.
    private var analyticsRequestedAccessForArticle: NewsArticle? = null

    private var networkStateProvider: NetworkStateProvider? = null
    // Last pan progress. onPan compares against it to find the swipe direction.
    private var previousPercent = 0f
    // Non-null only while a web page shows a custom (fullscreen) view. The back callback checks it
    // to leave fullscreen instead of closing.
    private var fullscreenWebView: WebView? = null

    // Built once in onCreate from the feeds of the source tab. Maps publisher ids to section
    // titles for analytics and titles.
    private var articleSectionMap: ArticleSectionMap? = null

    // Starts as TAP and is replaced by a swipe direction during pans. It is reported with
    // page-view, close and paymeter events.
    private var navigationGesture = Gesture.TAP

    // The fullscreen FrameLayout added to overlayContainer. It is kept so onHideCustomView can
    // remove the same view.
    private var videoViewContainer: FrameLayout? = null
    private var overlayContainer: ViewGroup? = null
    private lateinit var newsArticlesDisplayConfiguration: NewsArticlesDisplayConfiguration
    private lateinit var fragmentArticles: NewsArticleFragmentArticles
    private var sourceArticleSection: String? = null
    // Starts as the argument value. It becomes Article(title) after each page appears and
    // BackButton on resume, so it describes how the user reached the current page.
    private lateinit var navigationSource: NavigationSource
    // Keeps the argument value unchanged for the top bar title mode, while navigationSource
    // changes per page.
    private lateinit var originalNavigationSource: NavigationSource
    private var groupId: String? = null
    // Copied from the display configuration in onCreateView. updateTitle reads it.
    private var showArticleCounter = false

    // A data class, so equality compares both the article and the index. onResume relies on this
    // to tell whether the same page is still current.
    data class ArticleWithIndex(
        val article: NewsArticle,
        val index: Int,
    )

    class DynamicFeedContent(
        val feedUrl: String,
        val feedProvider: NewsFeedProviderImpl,
    )

    // The last page that got a plain page view, meaning it had no overlay and no paywall. onResume
    // sends it again if it is still current.
    private var latestArticleForPageView: ArticleWithIndex? = null

    // Resolves currentIndex through newsArticleAtIndex. Returns null before any page has appeared,
    // or when the entry has no feed article or loading fails.
    private suspend fun currentArticle(): NewsArticle? {
        val index = currentIndex ?: return null
        return newsArticleAtIndex(index)
    }

    // Synchronous, with no feed load. Returns null for slot ad entries, so share does nothing on
    // ad pages.
    private fun currentArticleId(): NewsArticleIdentification? {
        val index = currentIndex ?: return null
        return newsArticleIdentificationAtIndex(index)
    }

    // The web view's scrollY when fullscreen started, restored when fullscreen ends.
    private var webViewScrollPositionBeforeFullscreen: Int? = null

    private var modal = false

    // Looked up by the group id argument. It is told which tab matches the current article when
    // the swiper closes or back is pressed.
    private var frontTabTracker: FrontTabTracker? = null
    private var isUpdatingFrontTabTrackerEnabled = true

    // Set only by onPageDidAppear. Stays null until the first page appears, and many paywall
    // actions return early while it is null.
    private var currentIndex: Int? = null

    // The getters below read Provider.async on each call and give null while it is null.
    private fun getAnalyticsContextProvider(): AnalyticsContextProvider? =
        Provider.async?.analyticsContextProvider

    private val newsFeedProviderFactory: NewsFeedProviderFactory?
        get() = Provider.async?.newsFeedProviderFactory

    private val newsNetworking: NewsNetworking?
        get() = Provider.async?.newsNetworking

    private val previousAnalyticsDataTracker: PreviousScreenAnalyticsDataTracker?
        get() = Provider.async?.previousScreenAnalyticsDataTracker

    private val purchaseManagerFactory: PurchaseManagerFactory?
        get() = Provider.async?.purchaseManagerFactory

    private val savedArticlesService: SavedArticlesService?
        get() = Provider.async?.savedArticlesService

    // swiper disabling flags

    private fun getDisableOverscrollFix(): Boolean =
            userProfile.appConfig?.disableArticleSwiperOverscrollFix ?: false

    // Three independent vetoes on swiping. The first comes from the arguments, the second from the
    // page's own request, the third from the page's horizontal overscroll report. All start as
    // true.
    private var swiperEnabledByDefault = true
    private var swiperEnabledByWebViewEvent = true
    private var swiperEnabledByWebViewOverscroll = true

    // Called after each flag change and once in onCreate when the controller exists. Before the
    // controller is set, the null-safe call makes it a no-op.
    private fun updateSwiperEnabledFlag() {
        // Swiping needs the default flag, the web view's own request and the overscroll flag to
        // all allow it. For example, default false, event true and overscroll false
        // give a disabled swiper.
        val enabled = swiperEnabledByDefault && swiperEnabledByWebViewEvent && swiperEnabledByWebViewOverscroll
        swiperController?.setSwipeEnabled(enabled)
    }

    // purchase

    private var purchaseManager: PurchaseManager? = null

    // subscription restore

    /**
     * Helper object for notifying the subscription was renewed after restoring purchases.
     */
    private val subscriptionRestoreUiNotifier = SubscriptionRestoreUiNotifier()

    // paywall stuff

    private val userProfile: UserProfile = Provider.static.userProfile
    // Read from Provider.async on each access. It is null when no paywall is available, and every
    // paywall feature here then falls back to defaults or does nothing.
    private val paywall get() = Provider.async?.paywall
    // Gets the paywall value as it is when the fragment object is constructed, unlike the paywall
    // getter, which reads it again each time.
    private val paywallViewModelProvider: ViewModelProvider =
        ViewModelProvider(paywall, newsPaywallHtmlProvider, localeContext)
    // The first lambda always returns true. The second forwards restore results to the notifier
    // only when the purchase descriptions are non-null.
    private val paywallIapContext: PaywallIapContext =
        PaywallIapContext(
            { true },
            { inAppPurchaseDescriptions, successfulRestore ->
                inAppPurchaseDescriptions?.let { subscriptionRestoreUiNotifier.notifyUserIfNeeded(it, successfulRestore) }
            },
        )
    // The purchase flow overlay currently tracked. updatePaywallScreen shows nothing while it is
    // set. The close, close-view and reset callbacks dispose it and set it to null.
    private var purchaseFlowViewPresenter: PurchaseFlowViewPresenter? = null

    private val screenTracker: ScreenTracker = Provider.static.screenTracker

    // Runs only while both the swiper view and the scroll indicator exist, that is between
    // onCreateView and onDestroyView. It reloads the pages, then resyncs the indicator's step
    // count and position.
    override fun dataSetUpdated() {
        swiperView?.let { swiperView ->
            toolbarScrollIndicator?.let { toolbarScrollIndicator ->
                swiperView.reloadData()
                toolbarScrollIndicator.numSteps = newsPagerAdapter?.getPageCount() ?: 0
                toolbarScrollIndicator.setCurrentStep(swiperView.currentPageIndex)
            }
        }
    }

    // Takes the pending article and clears it first, so one access change is analysed at most
    // once. The check happens later in sendAnalyticsForPaywall against the page current at this
    // moment.
    override fun newsPaywallDidChangeAccessState(newsPaywall: NewsPaywall, article: NewsArticleIdentification) {
        val postAccessAnalyticsData = analyticsRequestedAccessForArticle
        analyticsRequestedAccessForArticle = null

        currentIndex?.let { index ->
            lifecycleScope.launch {
                sendAnalyticsForPaywall(article, postAccessAnalyticsData, index)
            }
        }
    }

    // A general state change drops any pending page view. It then recomputes the paywall view
    // model for the current page, so the overlay, meter strip and page changes follow the new
    // state.
    override fun newsPaywallDidChangeState(newsPaywall: NewsPaywall) {
        analyticsRequestedAccessForArticle = null

        val index = currentIndex ?: return
        launchWithOuterScope(lifecycleScope) {
            val article = newsArticleAtIndex(index) ?: return@launchWithOuterScope
            // A null view model is ignored. Only failures are logged.
            paywallViewModelProvider.viewModel(article).valueResult().fold(
                onSuccess = { it?.let { viewModel -> updatePaywall(viewModel, article) } },
                onFailure = { Log.error("Error getting viewModel for article $article: $it") },
            )
        }
    }

    // Needs the overlay container, so it does nothing without a view. A null paywallFile leaves
    // any existing overlay as it is.
    private fun updatePaywallScreen(paywallFile: AssetPackHtmlFile?, article: NewsArticle) {
        val container = overlayContainer ?: return
        if (purchaseFlowViewPresenter != null) {
            // paywall view is already presented
            return
        }
        if (paywallFile != null) {
            launchWithOuterScope(lifecycleScope) {
                // Resolved again after the coroutine starts. The presenter's context uses the page
                // current then, while its access state comes from the article passed in.
                val innerArticle = currentArticle() ?: return@launchWithOuterScope

                // Assigned inside the coroutine, so the tracked presenter is set only after the
                // current article resolves.
                purchaseFlowViewPresenter = PurchaseFlowViewPresenter(
                    httpServer?.listeningPort,
                    newsPaywallHtmlProvider,
                    paywallFile,
                    container,
                    paywall,
                    paywallIapContext,
                    articleAccessSingle(article),
                    lifecycleScope,
                    PurchaseFlowType.PAYWALL.value,
                ).also { presenter ->
                    presenter.listener = this@NewsArticleFragment

                    presenter.presentView(
                        ArticleContext(
                            NewsArticleIdentification(innerArticle),
                            navigationSource,
                        ),
                    )
                }
            }
        }
    }

    // A null strip text hides the strip. Otherwise both texts are applied and the get-access text
    // may be null.
    private fun updateMeterStrip(meterStripText: String?, meterStripGetAccessText: String?) {
        if (meterStripText != null) {
            paywallMeterStripView?.visibility = View.VISIBLE
            paywallMeterStripView?.text = meterStripText
            paywallMeterStripView?.getAccessText = meterStripGetAccessText
        } else {
            paywallMeterStripView?.visibility = View.GONE
        }
    }

    // Auto-consume runs first, so a metered article is requested before the overlay, strip and
    // page changes for this view model are applied.
    private fun updatePaywall(viewModel: ViewModel, article: NewsArticle) {
        if (paywall?.meter?.meterConfig?.autoConsumeMeteredAccessOnArticleAppear == true) {
            requestMeteredAccessToArticle(article)
        }
        updatePaywallScreen(viewModel.paywallFile, article)
        updateMeterStrip(viewModel.meterStripText, viewModel.meterStripGetAccessText)
        newsPagerAdapter?.modifyViewsIfNeededByPaywall(viewModel)
    }

    // Returns the first gallery with any photo matching the URL, or null when the article has no
    // galleries or none match.
    private fun photoGalleryFromUrl(url: String, article: NewsArticleFeedArticle) =
        article.photoGalleries?.firstOrNull { photoGallery -> photoGallery.any { photo -> photo.matchesUrl(url) } }

    // Returns without showing anything when no photos remain after filtering.
    private fun openGallery(photoGallery: List<NewsPhoto>, at: Int, article: NewsArticleFeedArticle) {
        val photos = if (networkStateProvider?.isInternetConnectionAvailable == true) {
            photoGallery
        } else {
            // without a connection only locally stored photos can be shown
            photoGallery.filter { it.localName != null }
        }
        if (photos.isEmpty()) {
            return
        }

        // The article must be one of the swiper's entries, otherwise no gallery opens.
        fragmentArticles.articleIndex { it.publisherId == article.publisherId }
            ?: return

        // An empty title is used when the section map does not know the article.
        val sectionTitle = articleSectionMap?.sectionForArticle(article.publisherId) ?: ""
        // Clamps the start index to 0, so a -1 from an unmatched indexOfFirst opens the first
        // photo.
        val fragment = PhotoGalleryFragment.newInstance(ArrayList(photos), maxOf(0, at), article, sectionTitle, "article")
        // Presented as an overlay by the most recent fragment presenter, if there is one.
        Provider.fragmentPresenter.last { it?.presentFragmentAsOverlay(fragment, "photo_gallery") }
    }

    // Resolves the article asynchronously, so the button hides on pages that do not resolve, such
    // as slot ads.
    private fun updateShareButtonVisibility() {
        launchWithOuterScope(lifecycleScope) {
            val article = currentArticle()
            shareArticleButton?.visibility = if (article != null) View.VISIBLE else View.GONE
        }
    }

    /** Updates [titleView] and pagination with the correct section title. **/
    @SuppressLint("SetTextI18n")
    private fun updateTitle(index: Int, article: NewsArticle) {
        // Falls back to the localized default section title when the map does not know the
        // article.
        val sectionName = articleSectionMap?.sectionForArticle(article.publisherId) ?: localeContext.getString(R.string.ui_default_news_section_title)
        val articleCount = newsPagerAdapter?.getPageCount() ?: 0

        // The first matching branch wins. With the counter on, index 0 and 23 pages give "1 / 23".
        // With a single page the counter is skipped and the next branches decide.
        when {
            // show paginated title in articles view:  e.g. "1 / 23"
            showArticleCounter && articleCount > 1 -> {
                titleView?.text = "${index + 1} / $articleCount"
            }
            // title given by the caller takes precedence
            forcedBackTitle != null -> {
                titleView?.text = forcedBackTitle
            }
            // Any close mode other than SECTION_NAME, and every modal presentation, leaves the
            // title empty.
            newsArticlesDisplayConfiguration.articleCloseMode != ArticleCloseMode.SECTION_NAME || modal -> {
                titleView?.text = ""
            }
            // show the section title
            else -> {
                titleView?.text = sectionName
            }
        }
    }

    // Uses only tabs whose name equals the given section title. Each article maps to its own
    // section title, or to the tab name when it has none. For example, tab "Sports" with article a
    // (no section) and b (section "Hockey") gives {"Sports": {a}, "Hockey": {b}}.
    private fun createArticleSectionMapForAnalytics(config: AppConfig?, sectionTitle: String?): ArticleSectionMap {
        // Without tab configurations or a feed provider factory, the map is empty and lookups give
        // null.
        val tabConfigurations = config?.tabConfigurations
            ?: return ArticleSectionMap.empty()
        val feedProviderFactory = newsFeedProviderFactory
            ?: return ArticleSectionMap.empty()

        val sections = LinkedHashMap<String, Set<String>>()
        for (configuration in tabConfigurations) {
            if (configuration.name != sectionTitle) {
                continue
            }
            val newsFeedConfig = configuration.newsFeedConfig ?: continue
            val url = newsFeedConfig.url ?: continue
            // Reads whatever feed the provider holds right now. A null feed adds nothing.
            val feed = feedProviderFactory.getNewsFeedProvider(
                url,
                newsFeedConfig.mergeConfig,
                newsFeedConfig.triggerRefreshOnStoreKeys ?: emptySet(),
            ).feed
            feed?.articles?.forEach { article ->
                val articleSection = article.sectionTitle ?: configuration.name
                // Adds to the section's set, so ids from several matching tabs accumulate under
                // the same section title.
                sections[articleSection] = (sections[articleSection] ?: emptySet()) + setOf(article.publisherId)
            }
        }
        // Built from a LinkedHashMap, which keeps sections in the order they were first seen.
        return ArticleSectionMap(sections)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // in case host activity is null, this fragment is empty.
        val activity = context as? Activity
            ?: return
        // Without arguments, the fragment stays empty and every lateinit field below stays unset.
        val arguments = arguments
            ?: return

        // Used to decide whether gallery photos that are only available online can be shown.
        networkStateProvider = NetworkStateProvider(activity)
        forcedBackTitle = arguments.getString(KEY_FORCED_BACK_TITLE)
        // Requires an AdManager to be registered. Otherwise this throws.
        adManager = Provider.adManager.get()!!

        // Uses the typed getParcelable from API 33 and the deprecated cast before it. A missing
        // configuration throws.
        val articlesDisplayConfiguration: NewsArticlesDisplayConfiguration =
            (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                arguments.getParcelable(
                    KEY_NEWS_DISPLAY_CONFIGURATION,
                    NewsArticlesDisplayConfiguration::class.java
                )
            } else {
                @Suppress("DEPRECATION")
                arguments.getParcelable(KEY_NEWS_DISPLAY_CONFIGURATION)
                    as? NewsArticlesDisplayConfiguration
            }) ?: throw IllegalStateException("articlesDisplayConfiguration is null")
        newsArticlesDisplayConfiguration = articlesDisplayConfiguration

        val appConfig = userProfile.appConfig
        // An empty asjs string counts as absent.
        val asjs: String? = appConfig?.newsConfig?.asjs?.takeIf { it.isNotEmpty() }
        val isTabWithButtons = appConfig?.navigationMode == NavigationMode.WITH_BUTTONS

        // Non-null asserted, so a missing navigation source throws here.
        navigationSource = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            arguments.getParcelable(KEY_NAVIGATION_SOURCE, NavigationSource::class.java)
        } else {
            @Suppress("DEPRECATION")
            arguments.getParcelable(KEY_NAVIGATION_SOURCE) as? NavigationSource
        })!!
        originalNavigationSource = navigationSource
        val content: ArticleSwiperContent = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            arguments.getParcelable(KEY_CONTENT, ArticleSwiperContent::class.java)
        } else {
            @Suppress("DEPRECATION")
            arguments.getParcelable(KEY_CONTENT) as? ArticleSwiperContent
        }) ?: throw IllegalStateException("no content")
        sourceArticleSection = content.sectionTitle

        // Built from the tab matching the content's section title. Titles and analytics use it
        // later.
        articleSectionMap = createArticleSectionMapForAnalytics(appConfig, content.sectionTitle)

        val sourceArticlePublisherId = arguments.getString(KEY_SOURCE_ARTICLE_PUBLISHER_ID)
        val topBarConfig: TopBarConfig?  = userProfile.appConfig?.topBarConfig
        // Inverted: the argument says whether to disable, the flag says whether swiping is
        // allowed.
        swiperEnabledByDefault = !arguments.getBoolean(KEY_SHOULD_DISABLE_SWIPER)

        // All five values must be present to build the article source. Otherwise onCreate logs and
        // returns, leaving fragmentArticles, the adapter, the controller and the server unset.
        val fragmentArticles = if (appConfig != null &&
            asjs != null &&
            isTabWithButtons &&
            sourceArticlePublisherId != null &&
            topBarConfig != null)
        {
            val sourceArticleHash = arguments.getString(KEY_SOURCE_ARTICLE_CONTENT_HASH)
            val sourceFeedUrl = arguments.getString(KEY_SOURCE_FEED_URL)
            // A non-negative stored index is used as given. Otherwise it falls back to the first
            // content article whose id and hash both match. For example, articles [x, y] with y
            // matching give 1, and no match gives -1.
            val sourceArticleFeedIndex = arguments.getInt(KEY_SOURCE_ARTICLE_FEED_INDEX).let { feedIndex ->
                if (feedIndex >= 0) {
                    feedIndex
                } else {
                    val index = content.articles.indexOfFirst { article ->
                        article.publisherId == sourceArticlePublisherId && article.contentHash == sourceArticleHash
                    }
                    Log.warn("Presenting article with unknown original index, falling back on index based on article id: $index")
                    index
                }
            }

            // Asserts the analytics provider is available and captures its current context for the
            // script source.
            val analyticsArticleData = getAnalyticsContextProvider()!!.analyticsContext()
            val javaScriptRuntimeWrapper = JavaScriptRuntimeWrapper(appConfig, newsCronetEngine!!)
            // Passed the inverted default swiper flag, so it knows the arguments asked to disable
            // swiping.
            val swiperArg = NewsArticleSequenceJavaScriptSource(
                asjs,
                appConfig,
                javaScriptRuntimeWrapper,
                navigationSource,
                sourceArticlePublisherId,
                sourceArticleHash,
                sourceFeedUrl,
                content.contentFilePath,
                sourceArticleFeedIndex,
                analyticsArticleData,
                lifecycleScope,
                swiperEnabledByDefault.not()
            )

            // Wraps the script source and starts from the source article's id and hash.
            NewsArticleFragmentArticlesSwiper2(
                swiperArg,
                NewsArticleIdentification(sourceArticlePublisherId, sourceArticleHash),
                lifecycleScope,
            )
        } else {
            Log.warn("No ASJS or top bar config found, couldn't create news swiper")
            return
        }

        // Stores the local into the lateinit field of the same name that later methods use.
        this.fragmentArticles = fragmentArticles

        // Evaluated when subscribed. It gives the current article's access string, or "unknown"
        // when no page or article is resolved.
        val getArticleLoadingLockState = coroutineSingle(lifecycleScope) { emitter ->
            emitter.onSuccess(currentArticle()?.let { article -> articleAccess(article) } ?: "unknown")
        }

        // The two paywall-related listener arguments are this fragment only when a paywall exists
        // now, and null otherwise.
        val adapter =
            NewsPagerAdapter(
                activity,
                this,
                this,
                this.paywallIapContext,
                this.fragmentArticles,
                adManager,
                newsArticlesDisplayConfiguration.allowWebViewUserZoom,
                newsArticlesDisplayConfiguration.ignoreSystemTextSize,
                getArticleLoadingLockState,
                this.takeIf { paywall != null },
                this.takeIf { paywall != null },
                lifecycleScope,
            )
        newsPagerAdapter = adapter

        val controller = SwiperViewController(activity, adapter, this)

        // Translates the article source's events into swiper events one to one. After added
        // entries it also asks the adapter to refresh ads.
        fragmentArticles.sendEvent = { event ->
            val swiperEvent = when (event) {
                is NewsArticleFragmentArticles.Event.EntriesAdded ->
                    SwiperViewController.Event.EntriesAdded(event.indexes)
                is NewsArticleFragmentArticles.Event.EntryRemoved ->
                    SwiperViewController.Event.EntryRemoved(event.index)
                is NewsArticleFragmentArticles.Event.StateUpdated ->
                    SwiperViewController.Event.StateUpdated
            }
            controller.handleEvent(swiperEvent)
            if (event is NewsArticleFragmentArticles.Event.EntriesAdded) {
                adapter.updateAds()
            }
        }
        swiperController = controller
        // Applied now that the controller exists, so the argument's disable request takes effect.
        updateSwiperEnabledFlag()
        // Lets the adapter track the page the controller reports as current.
        adapter.followCurrentPage(controller.currentPageFlow)

        groupId = arguments.getString(KEY_GROUP_ID)
        frontTabTracker = FrontTabTrackers.get(groupId)

        // Serves files from the asset pack directory, resolved when needed, and MRAID files from
        // the factory, or none without one.
        httpServer = NewsArticleHttpServer(
            { assetPack?.assetsDir },
            newsFeedProviderFactory?.mraidFileProvider ?: { null },
            Executors.newSingleThreadScheduledExecutor(),
            ExecutorPool.cpuExecutor
        ).also { it.start() }
        // The server was just created, so the assertion holds here.
        newsPagerAdapter?.setHttpServer(httpServer!!)

        // Registered for the fragment's lifetime and removed in onDestroy.
        paywall?.addStateListener(this)

        purchaseManager = purchaseManagerFactory?.create(activity, this.paywallIapContext)

        modal = arguments.getBoolean(KEY_MODAL, false)
        isUpdatingFrontTabTrackerEnabled = arguments.getBoolean(KEY_UPDATE_FRONT_TAB, true)

        // Bound to this fragment's lifecycle. In fullscreen, back only leaves fullscreen.
        // Otherwise the callback disables itself before calling activity.onBackPressed, so the
        // dispatcher passes the press on instead of calling this callback again.
        this.activity?.onBackPressedDispatcher?.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                fullscreenWebView?.let {
                    onHideCustomView(it)
                } ?: run {
                    // update the front tab tracker before the activity handles the back press
                    isEnabled = false
                    updateFrontTabTracker()
                    this@NewsArticleFragment.activity?.onBackPressed()
                }
            }
        })
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The layout holds the swiper container, the top bar container, the scroll indicator, the
        // app bar and the overlay container used by purchase flows and fullscreen video.
        val view = inflater.inflate(R.layout.m_news_swiper, container, false)
        val swiperViewContainer = view.findViewById<FrameLayout>(R.id.m_articles_swiperview_container)
        toolbarScrollIndicator = view.findViewById(R.id.m_articles_toolbar_scrollindicator)
        topBarContainer = view.findViewById(R.id.m_top_bar_container)
        val appBar: AppBarLayout? = view.findViewById(R.id.appbar)
        overlayContainer = view.findViewById(R.id.m_overlay_container)

        // Repeats onCreate's configuration checks, so the buttons top bar is used exactly when
        // onCreate could build the swiper.
        val appConfig = userProfile.appConfig
        val isTabWithButtons = appConfig?.navigationMode == NavigationMode.WITH_BUTTONS
        val topBarConfig: TopBarConfig? = appConfig?.topBarConfig
        val asjs: String? = appConfig?.newsConfig?.asjs?.takeIf { it.isNotEmpty() }

        val topBarContent: View
        // The buttons layout starts with no buttons and the bookmark unset, and hides the scroll
        // indicator. The plain layout carries the title, the close or back buttons and share.
        if (isTabWithButtons && asjs != null && topBarConfig != null) {
            topBarContent = layoutInflater.inflate(R.layout.m_buttons_tabbar_content, topBarContainer, false)
            topBarContent.id = R.id.m_tabbar_content
            topBarContainer?.addView(topBarContent)
            topBar = topBarContent
            configureTopBar(topBarConfig, view, emptyList(), mapOf("Bookmark" to false), emptyMap())
            toolbarScrollIndicator?.visibility = View.GONE
        } else {
            topBarContent = layoutInflater.inflate(R.layout.m_articles_top_bar_content, topBarContainer, false)
            topBarContainer?.addView(topBarContent)
        }

        // Only the ShrinkAndHideControlsOnScroll setting turns on hiding the bar while scrolling.
        val hideBarOnScroll = appConfig?.newsConfig?.articleViewTopBarScrollBehavior ==
            ArticleViewTopBarScrollBehavior.ShrinkAndHideControlsOnScroll
        with(UIUtils) { topBarContainer.enableHideBarOnScroll(hideBarOnScroll) }

        val articleContentContainer = view.findViewById<ViewGroup>(R.id.article_content_container)
        // Replaces the content container's coordinator behaviour with a configurable scrolling
        // behaviour.
        articleContentContainer.layoutParams =
            (articleContentContainer.layoutParams as? CoordinatorLayout.LayoutParams)?.apply {
                behavior = ConfigurableScrollingViewBehavior(articleContentContainer.context)
            }

        // The meter strip exists only with a paywall. It starts hidden until updateMeterStrip
        // gives it text.
        if (paywall != null) {
            paywallMeterStripView = PaywallMeterStripView(
                requireContext(),
                newsArticlesDisplayConfiguration.paymeterBackgroundColor.colorForCurrentTheme(context),
                newsArticlesDisplayConfiguration.paymeterTextColor.colorForCurrentTheme(context),
            ).also { stripView ->
                stripView.setOnGetAccessClickListener {
                    // Opens the subscribe flow with no parameters, then records an overlay page
                    // view for the current article.
                    onPaywallMeterSubscribe(emptyMap())
                    launchWithOuterScope(lifecycleScope) {
                        val article = currentArticle() ?: return@launchWithOuterScope
                        eventListener.onNavigatedToPageWithOverlay(article)
                    }
                }
            }
            val stripLayoutParams = AppBarLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            )
            // Scroll flags of 0 keep the strip in place when the app bar scrolls.
            stripLayoutParams.scrollFlags = 0
            paywallMeterStripView?.layoutParams = stripLayoutParams
            paywallMeterStripView?.visibility = View.GONE
            appBar?.addView(paywallMeterStripView)
        }

        // Uses the page count from onCreate, or 0 when the adapter was never built.
        toolbarScrollIndicator?.numSteps = newsPagerAdapter?.getPageCount() ?: 0

        // The buttons layout may not contain this view, so the title calls stay null-safe.
        titleView = topBarContainer?.findViewById(R.id.m_articles_top_scroll_bar_title)
        val articleBrowserForegroundColor: ColorGroup = newsArticlesDisplayConfiguration.articleBrowserForegroundColor
        titleView?.setTextColor(articleBrowserForegroundColor.colorForCurrentTheme(context))

        val scrollIndicator = toolbarScrollIndicator?.findViewById<View>(R.id.m_scroll_indicator)
        val scrollIndicatorBackground = toolbarScrollIndicator?.findViewById<View>(R.id.m_scroll_indicator_background)
        showArticleCounter = newsArticlesDisplayConfiguration.showArticleCounter
        scrollIndicator?.setBackgroundColor(newsArticlesDisplayConfiguration.articleBrowserTintColor.colorForCurrentTheme(context))
        scrollIndicatorBackground?.setBackgroundColor(newsArticlesDisplayConfiguration.articleBrowserDividerColor.colorForCurrentTheme(context))

        // Without a controller, meaning onCreate returned early, only the bare layout is shown.
        val swiperView = swiperController?.swiperView
            ?: return view
        this.swiperView = swiperView
        swiperView.layoutParams = LinearLayoutCompat.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
        )
        // Needs the modal flag and top bar views set above.
        configureCloseMode(newsArticlesDisplayConfiguration)

        val shareButton = topBarContainer?.findViewById<ImageButton>(R.id.m_articles_top_scroll_bar_share_article_button)
        shareButton?.setOnClickListener { shareCurrentArticle() }
        shareButton?.setColorFilter(newsArticlesDisplayConfiguration.articleBrowserTintColor.colorForCurrentTheme(context))
        shareArticleButton = shareButton

        // The view must be attached before the start position is applied.
        swiperViewContainer.addView(this.swiperView)
        setStartPosition(swiperView)

        // Collected in the view's lifecycle scope, so the collection stops when the view is
        // destroyed.
        insetsViewModel.insets.onEach { insets ->
            topBarContent.setPadding(
                topBarContent.paddingLeft,
                insets.top,
                topBarContent.paddingRight,
                topBarContent.paddingBottom,
            )
        }.launchIn(viewLifecycleOwner.lifecycleScope)

        return view
    }

    // Jumps to the page matching the source article's id and hash. When it is not among the
    // entries, the swiper stays on its current page.
    private fun setStartPosition(swiperView: SwiperView) {
        val arguments = arguments
            ?: return
        val sourceArticlePublisherId =
            arguments.getString(KEY_SOURCE_ARTICLE_PUBLISHER_ID)
                ?: return
        val sourceArticleContentHash =
            arguments.getString(KEY_SOURCE_ARTICLE_CONTENT_HASH)

        val startPos = fragmentArticles.articleIndex(
            NewsArticleIdentification(sourceArticlePublisherId, sourceArticleContentHash)
        )
        startPos?.let { position ->
            toolbarScrollIndicator?.setCurrentStep(position)
            swiperView.setCurrentPageIndex(position, false)
        }
    }

    // Gives "unknown" without a paywall.
    private fun articleAccessSingle(article: NewsArticle): Single<String> =
            paywall?.accessHtmlContextStateForArticle(article) ?: Single.just("unknown")

    // Resolves the article at the index first. A missing article, no paywall, a failed or a null
    // result all give "unknown".
    private suspend fun articleAccess(articleIndex: Int): String {
        val article = newsArticleAtIndex(articleIndex) ?: return "unknown"
        val accessState = paywall?.accessHtmlContextStateForArticle(article) ?: return "unknown"
        return accessState.valueResult().getOrNull() ?: "unknown"
    }

    // Same fallback to "unknown" as the index overload, for an article already resolved.
    private suspend fun articleAccess(newsArticle: NewsArticle): String {
        val accessState = paywall?.accessHtmlContextStateForArticle(newsArticle) ?: return "unknown"
        return accessState.valueResult().getOrNull() ?: "unknown"
    }

    // region --- NEWS PAGER ADAPTER ---

    override fun onPageDidAppear(pageIndex: Int) {
        // Set before any asynchronous work, so callbacks that arrive meanwhile use the newly
        // appeared page.
        currentIndex = pageIndex
        screenTracker.currentScreenChanged("ArticlePageSwipe")

        toolbarScrollIndicator?.setCurrentStep(pageIndex)

        lifecycleScope.launch {
            // A failure at this index only logs and skips the update for this page.
            val article = try {
                newsArticleAtIndex(pageIndex)
            } catch (exception: Throwable) {
                Log.error("Error fetching article at page $pageIndex: $exception")
                return@launch
            } ?: return@launch

            updateTopBarWithSectionFeedArticle(article)
            // The view model subscription ends with the view through the dispose bag.
            paywallViewModelProvider.viewModel(article).subscribeBy { paywallViewModel ->
                updatePaywall(paywallViewModel, article)

                // A plain page view is sent only when the page has no meter or paywall overlay and
                // no paywall screen. This page is then remembered for onResume. Otherwise only an
                // overlay event is written.
                val hasOverlay = paywallViewModel.meterOverlayFile != null || paywallViewModel.paywallOverlayFile != null
                val hasPaywall = paywallViewModel.paywallFile != null
                if (!hasOverlay && !hasPaywall) {
                    latestArticleForPageView = ArticleWithIndex(article, pageIndex)
                    analyticsSendOnNavigatedToPage(article)
                } else {
                    eventListener.onNavigatedToPageWithOverlay(article)
                }

                // Fetches the feed article to pass its analytics data to the previous-screen
                // tracker. A failure only logs.
                newsNetworking?.articleFeedArticle(article)
                    ?.map { it.article }
                    ?.subscribeBy({ Log.warn("Failed to fetch article for $article: $it") }) { articleFeedArticle ->
                        previousAnalyticsDataTracker?.userDidNavigateToScreenWithAnalyticsData(articleFeedArticle.analyticsData)
                    }

                // Set after the page view above, so that event still carries how the user arrived.
                // Later events on this page report the article as the source.
                navigationSource = NavigationSource.Article(article.title)
                // Leaving a page drops any pending access analytics for the previous one.
                analyticsRequestedAccessForArticle = null
            }.disposeIn(disposeBag)

            // The title updates whether or not the view model arrives.
            updateTitle(pageIndex, article)
        }

        // Runs synchronously, before the article loads, together with onPageDidDisappear's
        // didDisappear.
        newsPagerAdapter?.mraidWebViewWrapperAtIndex(pageIndex)?.didAppear()
        updateShareButtonVisibility()
    }

    override fun onPageDidDisappear(pageIndex: Int) {
        newsPagerAdapter?.mraidWebViewWrapperAtIndex(pageIndex)?.didDisappear()
    }

    // Needs both context and view. A link opens in the browser when no universal link opener
    // exists, when the opener reports it could not open, when it returns null, or when it returns
    // NOT_HANDLED.
    override fun onLinkClicked(url: String, publisherId: String, contentHash: String?) {
        val context = this.context
            ?: return

        val view = this.view
            ?: return

        // The link click is reported before any opening is tried.
        onLinkClickedFromArticle(url, publisherId, contentHash)
        launchWithOuterScope(lifecycleScope) {
            val universalLinkOpener = Provider.universalLinkOpener.value
            if (universalLinkOpener == null) {
                CommonIntentLauncher.openUrl(url, context)
                return@launchWithOuterScope
            }

            // The loading indicator shows while the opener works and hides again in its callback.
            view.findViewById<View?>(R.id.loadContentFromLinkIndicator)?.visibility = View.VISIBLE
            val completed = universalLinkOpener.tryToOpenUniversalLink(
                url,
                NavigationSource.Article(currentArticle()?.title),
                NewsArticleIdentification(publisherId, contentHash)
            ) { opened ->
                if (!opened) {
                    CommonIntentLauncher.openUrl(url, context)
                }
                view.findViewById<View?>(R.id.loadContentFromLinkIndicator)?.visibility = View.GONE
            }
            if (completed == null) {
                CommonIntentLauncher.openUrl(url, context)
            }

            if (completed == SelectionItemAction.NOT_HANDLED) {
                CommonIntentLauncher.openUrl(url, context)
            }
        }
    }

    // Tells the front tab tracker which tab the current article belongs to, when the source knows
    // one.
    private fun updateFrontTabTracker() {
        if (!isUpdatingFrontTabTrackerEnabled) {
            return
        }

        lifecycleScope.launch {
            val article = currentArticle()
                ?: return@launch

            fragmentArticles.tabIdForArticle(article)?.let { tabId ->
                frontTabTracker?.frontTabChangedToTab(tabId)
            }
        }
    }

    // Returning true tells the caller the URL was handled by opening the gallery. Without a cached
    // article or a matching gallery it returns false.
    override fun photoGalleryUrlIntercepted(url: String, publisherId: String, contentHash: String?): Boolean {
        val article = httpServer?.getFullArticle(publisherId, contentHash)

        photoGalleryFromUrl(url, article ?: return false)?.let { gallery ->
            openGallery(gallery, gallery.indexOfFirst { it.matchesUrl(url) }, article)
            return true
        }

        return false
    }

    // Only works in an OrientationControlActivity and only for FrameLayout custom views. It saves
    // the page scroll, covers the screen and allows any orientation.
    override fun onShowCustomView(webView: WebView, view: View, callback: WebChromeClient.CustomViewCallback) {
        val activity = context as? OrientationControlActivity ?: return

        if (view is FrameLayout) {
            videoViewContainer = view
            fullscreenWebView = webView

            overlayContainer?.addView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            webViewScrollPositionBeforeFullscreen = webView.scrollY
            activity.window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            activity.enableFullOrientationSupport()
        }
    }

    override fun onHideCustomView(webView: WebView) {
        val activity = context as? OrientationControlActivity ?: return

        activity.window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        // Keeps the current horizontal scroll and restores only the saved vertical position.
        webViewScrollPositionBeforeFullscreen?.let {
            // restore the scroll position after a short delay
            AndroidVersionUtils.currentLooperHandler().postDelayed(300) { webView.scrollTo(webView.scrollX, it) }
        }
        // Removes the same container added in onShowCustomView, then clears all fullscreen state
        // so back presses close normally again.
        overlayContainer?.removeView(videoViewContainer)

        videoViewContainer = null
        webViewScrollPositionBeforeFullscreen = null
        fullscreenWebView = null
        activity.setDefaultOrientationSupport()
    }

    // Unregisters from the paywall and stops the server before the adapter is invalidated and the
    // references are dropped.
    override fun onDestroy() {
        paywall?.removeStateListener(this)
        httpServer?.stop()
        eventListener.onClose()
        purchaseManager?.dispose()
        newsPagerAdapter?.invalidate()
        swiperController = null
        newsPagerAdapter = null
        httpServer = null
        super.onDestroy()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Ends view-bound subscriptions. The swiper view is detached so a later onCreateView can
        // add the controller's view again, since the controller survives until onDestroy.
        disposeBag.clear()
        swiperView?.removeFromParent()
        swiperView = null
        toolbarScrollIndicator = null
        topBarContainer = null
        titleView = null
        shareArticleButton = null
        paywallMeterStripView = null
        overlayContainer = null
    }

    // endregion

    // region --- PAYWALL ---

    private suspend fun sendAnalyticsForPaywall(sourceArticle: NewsArticleIdentification, postAccessAnalyticsData: NewsArticle?, index: Int) {
        // Refreshes the paywall overlay for the current page first, whether or not analytics are
        // sent.
        val article = newsArticleAtIndex(index) ?: return
        paywallViewModelProvider.viewModel(article).valueResult().fold(
            onSuccess = { it?.let { viewModel -> updatePaywall(viewModel, article) } },
            onFailure = { Log.error("Error getting view model for article $article: $it") },
        )

        // A page view is sent only when a pending article exists, matches the article whose access
        // changed, and is still the article at this index.
        if (postAccessAnalyticsData == null || NewsArticleIdentification(postAccessAnalyticsData) != sourceArticle || article != postAccessAnalyticsData) {
            // article changed before an analytics could be sent!
            return
        }

        // the swiper view might be null after the fragment is detached, bail out if that happened
        swiperView?.currentPageIndex ?: return

        // Sends the page view that was held back until metered access was granted.
        analyticsSendOnNavigatedToPage(postAccessAnalyticsData)
    }

    // The section is the article's own non-blank section title, then the section map entry, then
    // an empty string. Without a paywall, the meter counts are 0 and consumed is false.
    private fun analyticsSendOnNavigatedToPage(currentArticle: NewsArticle) {
        eventListener.onNavigatedToPage(
            currentArticle,
            navigationSource,
            navigationGesture,
            currentArticle.sectionTitle.ifNotNullOrBlank() ?: articleSectionMap?.sectionForArticle(currentArticle.publisherId) ?: "",
            paywall?.numberOfRemainingFreeArticles ?: 0,
            paywall?.numberOfUsedFreeArticles ?: 0,
            paywall?.numberOfFreeArticlesForPeriod ?: 0,
            paywall?.paymeterConsumedByArticle(currentArticle) ?: false,
        )
    }

    // When the tracked presenter was opened as a paywall, closing it also closes the swiper. Other
    // flows are only disposed. With no presenter the comparison is false.
    override fun onCloseButtonClicked() {
        val isNavigatingToEntitlements = purchaseFlowViewPresenter?.initialContext == PurchaseFlowType.PAYWALL.value

        purchaseFlowViewPresenter?.dispose(!isNavigatingToEntitlements)
        purchaseFlowViewPresenter = null

        if (isNavigatingToEntitlements) {
            closeSwiper()
        }
    }

    // When the configuration turns this off, the overscroll flag keeps its last value, which
    // starts as true.
    override fun onAllowHorizontalScroll(allowHorizontalScroll: Boolean) {
        if (getDisableOverscrollFix()) {
            return
        }

        swiperEnabledByWebViewOverscroll = allowHorizontalScroll
        updateSwiperEnabledFlag()
    }

    override fun onSetSwipingEnabled(isSwipingEnabled: Boolean) {
        swiperEnabledByWebViewEvent = isSwipingEnabled
        updateSwiperEnabledFlag()
    }

    override fun onOpenSignIn() = openSignIn(mapOf())

    // Resolves the current article's access state before presenting, and passes the caller's
    // parameters to the sign-in screen. The new presenter replaces the tracked one.
    private fun openSignIn(params: Map<String, String>) {
        val container = overlayContainer ?: return
        launchWithOuterScope(lifecycleScope) {
            val innerArticle = currentArticle() ?: return@launchWithOuterScope
            val httpServerPort = httpServer?.listeningPort
            val accessState = articleAccess(innerArticle)
            purchaseFlowViewPresenter = PurchaseFlowViewPresenter(
                httpServerPort,
                newsPaywallHtmlProvider,
                AssetPackHtmlFile.SignInScreen,
                container,
                paywall,
                paywallIapContext,
                Single.just(accessState),
                lifecycleScope,
                PurchaseFlowType.SIGN_IN.value,
            ).also { presenter ->
                presenter.listener = this@NewsArticleFragment

            presenter.presentView(
                ArticleContext(
                    NewsArticleIdentification(innerArticle),
                    navigationSource,
                ),
                PurchaseFlowViewPresenter.InjectionContextDefault(params),
            )
            }
        }
    }

    // Dismisses the overlay before resetting the meter.
    override fun onResetMeterClicked() {
        purchaseFlowViewPresenter?.dispose(true)
        purchaseFlowViewPresenter = null
        paywall?.debug_resetMeter()
    }

    // The tracked presenter receives purchase errors.
    override fun onStartPurchase(productIdentifier: String) = startPurchase(productIdentifier, purchaseFlowViewPresenter)

    override fun onRestorePurchases() {
        purchaseManager?.restorePurchases()
    }

    override fun onCloseViewRequest() {
        // dismiss purchase flow view that is shown inline
        purchaseFlowViewPresenter?.dispose(true)
        purchaseFlowViewPresenter = null
    }

    override fun onPaywallMeterSignIn(params: Map<String, String>) = openSignIn(params)

    // Needs a view and a current page. The access state is resolved by index, then wrapped in a
    // Single that emits the value already computed.
    override fun onPaywallMeterSubscribe(params: Map<String, String>) {
        val container = overlayContainer ?: return
        val index = currentIndex ?: return

        launchWithOuterScope(lifecycleScope) {
            val innerArticle = currentArticle() ?: return@launchWithOuterScope
            val accessState = articleAccess(index)
            val articleAccessState: Single<String> = Singles.fromClosure { onSuccess, _ ->
                onSuccess(accessState)
            }

            purchaseFlowViewPresenter = PurchaseFlowViewPresenter(
                httpServer?.listeningPort,
                newsPaywallHtmlProvider,
                AssetPackHtmlFile.PaywallScreen,
                container,
                paywall,
                paywallIapContext,
                articleAccessState,
                lifecycleScope,
                PurchaseFlowType.PURCHASE.value,
            ).also { presenter ->
                presenter.listener = this@NewsArticleFragment

            presenter.presentView(
                ArticleContext(
                    NewsArticleIdentification(innerArticle),
                    navigationSource,
                ),
                PurchaseFlowViewPresenter.InjectionContextDefault(params),
            )
            }
        }
    }

    override fun onPaywallMeterRegister(params: Map<String, String>) = showRegister(params)

    // Like the subscribe flow, but presents the register screen with the REGISTER flow type.
    private fun showRegister(params: Map<String, String>) {
        val container = overlayContainer ?: return
        val index = currentIndex ?: return
        launchWithOuterScope(lifecycleScope) {
            val innerArticle = currentArticle() ?: return@launchWithOuterScope
            val accessState = articleAccess(index)
            val articleAccessState: Single<String> = Singles.fromClosure { onSuccess, _ ->
                onSuccess(accessState)
            }

            purchaseFlowViewPresenter = PurchaseFlowViewPresenter(
                httpServer?.listeningPort,
                newsPaywallHtmlProvider,
                AssetPackHtmlFile.Register,
                container,
                paywall,
                paywallIapContext,
                articleAccessState,
                lifecycleScope,
                PurchaseFlowType.REGISTER.value,
            ).also { presenter ->
                presenter.listener = this@NewsArticleFragment

            presenter.presentView(
                ArticleContext(
                    NewsArticleIdentification(innerArticle),
                    navigationSource,
                ),
                PurchaseFlowViewPresenter.InjectionContextDefault(params),
            )
            }
        }
    }

    // Purchases started from the meter overlay report errors to that overlay.
    override fun onPaywallOverlayStartPurchase(productIdentifier: String) = startPurchase(productIdentifier, newsPagerAdapter?.getPaywallMeterOverlay())

    // An identifier with no known product is ignored. The error listener is set before purchasing,
    // so any failure goes to the UI that started the purchase.
    private fun startPurchase(productIdentifier: String, purchaseErrorListener: PaywallIapContext.PurchaseErrorListener?) {
        paywallIapContext.productForIdentifier(productIdentifier)?.let { product ->
            paywallIapContext.purchaseErrorListener = purchaseErrorListener
            purchaseManager?.purchaseWithSubscriptionUpgradeCheck(product)
        }
    }

    // endregion

    override fun onPan(percent: Float, leftPage: Int, rightPage: Int) {

        // The direction is set only while progress is positive. Rising progress, such as 0.2 then
        // 0.5, counts as LEFT_SWIPE, and falling progress counts as RIGHT_SWIPE.
        if (percent > 0) {
            navigationGesture = if (previousPercent < percent) Gesture.LEFT_SWIPE else Gesture.RIGHT_SWIPE
        }
        previousPercent = percent

        // leftPercent is 1 - percent and rightPercent equals percent. For example, percent 0.25
        // gives 0.75 and 0.25.
        val leftPercent = 1 - percent
        val rightPercent = 1 - leftPercent

        // Decide whether the top bar slides out with a slot ad page on either side.
        val slideForLeftPage: Boolean
        val slideForRightPage: Boolean
        // With both pages in range, the bar slides when the left page is a slot ad, or when the
        // right page is one and the left page is not the last page.
        if (leftPage > -1 && rightPage > -1) {
            val entries = fragmentArticles.entries
            slideForLeftPage = entries[leftPage].isSlotAd()
            slideForRightPage = leftPage != (newsPagerAdapter?.getPageCount() ?: 0) - 1 &&
                entries[rightPage].isSlotAd()
        } else {
            // At an edge, -1 marks the missing page. The bar slides unless the other page is the
            // first (on the left edge) or the last (on the right edge).
            slideForLeftPage = leftPage == -1 && rightPage != 0
            slideForRightPage = rightPage == -1 && leftPage != (newsPagerAdapter?.getPageCount() ?: 0) - 1
        }
        val resetToCenter = !slideForLeftPage && !slideForRightPage

        val topBar = topBarContainer?.height ?: 0
        val scrollIndicator = toolbarScrollIndicator?.height ?: 0
        val meterStrip = paywallMeterStripView?.height ?: 0
        // Sums the three bar heights. For example, 150 + 6 + 0 gives 156, and with leftPercent
        // 0.75 the top bar moves to -117.
        val offsetY = (topBar + scrollIndicator + meterStrip)

        fun adjustY(adjust: (View) -> Unit) {
            topBarContainer?.let(adjust)
        }

        if (slideForLeftPage) {
            adjustY { it.y = -(offsetY * leftPercent) }
        }

        if (slideForRightPage) {
            adjustY { it.y = -(offsetY * rightPercent) }
        }

        if (resetToCenter) {
            adjustY { it.y = 0f }
        }

        // Keeps the indicator directly under the top bar, and a visible meter strip directly under
        // the indicator, as the bar moves.
        topBarContainer?.let { toolbarScrollIndicator?.y = it.run { y + height } }

        toolbarScrollIndicator?.let { toolbar ->
            paywallMeterStripView?.let { meterStrip ->
                if (meterStrip.visibility == View.VISIBLE) {
                    meterStrip.y = toolbar.let { it.y + it.height }
                }
            }
        }

        toolbarScrollIndicator?.setScrollIndicatorProgress(percent, leftPage, rightPage)
    }

    // region --- SHARE ---

    private fun shareCurrentArticle() {
        val context = this.context
            ?: return

        launchWithOuterScope(lifecycleScope) {
            val article = currentArticleId()

            article?.let {
                share(it, context)
            }
        }
    }

    // endregion

    // region --- ANALYTICS ---

    private fun closeSwiper() {
        // close swiper
        launchWithOuterScope(lifecycleScope) {
            val article = currentArticle()
                ?: return@launchWithOuterScope

            onArticlesViewClosed(
                article,
                navigationSource,
                navigationGesture,
                articleSectionMap?.sectionForArticle(article.publisherId) ?: "",
                paywall?.numberOfRemainingFreeArticles ?: 0,
                paywall?.numberOfUsedFreeArticles ?: 0,
                paywall?.numberOfFreeArticlesForPeriod ?: 0,
                paywall?.paymeterConsumedByArticle(article) ?: false,
            )
            updateFrontTabTracker()
        }

        screenTracker.currentScreenChanged("CloseArticleSwiper")
        // Tells the previous-screen tracker the user is back on the current section front.
        previousAnalyticsDataTracker?.userDidNavigateToScreenWithAnalyticsData(previousAnalyticsDataTracker
                ?.currentSectionFrontAnalyticsData)
        // Pops through the most recent fragment presenter.
        Provider.fragmentPresenter.last { it?.popFragment() }
    }

    // endregion

    override fun requestMeteredAccessToArticle(article: NewsArticle) {
        val articlePaywall = paywall ?: return
        articlePaywall.accessStateForArticle(article)?.subscribeBy { accessState: NewsArticleAccessState ->
            if (accessState is NewsArticleAccessState.CanBeAccessedViaMeteredPaywall) {
                // Marks this article's page view as pending until the access change arrives.
                analyticsRequestedAccessForArticle = article
                articlePaywall.addArticleListener(this@NewsArticleFragment, NewsArticleIdentification(article))
                articlePaywall.requestMeteredAccessToArticle(article)

                val sectionTitle = articleSectionMap?.sectionForArticle(article.publisherId) ?: ""

                onArticlePaymeterConsumed(
                    article,
                    navigationSource,
                    navigationGesture,
                    sectionTitle,
                    articlePaywall.numberOfRemainingFreeArticles,
                    articlePaywall.numberOfUsedFreeArticles,
                    articlePaywall.numberOfFreeArticlesForPeriod,
                    articlePaywall.paymeterConsumedByArticle(article),
                )
            }
        }?.disposeIn(disposeBag)
    }

    // Used when saved articles change, to refresh the bookmark state for the current page. It
    // resolves the page and loads its feed article.
    private fun updateTopBarWithCurrentArticle() {
        lifecycleScope.launch {
            val index = currentIndex ?: return@launch
            val article = try {
                newsArticleAtIndex(index)
            } catch (exception: Throwable) {
                Log.error("Error fetching article at page $index: $exception")
                return@launch
            } ?: return@launch

            updateTopBarWithSectionFeedArticle(article)
        }
    }

    // Loads the full feed article and rebuilds the top bar from it. Failures only log.
    private fun updateTopBarWithSectionFeedArticle(article: NewsArticle) {
        newsNetworking?.articleFeedArticle(article)
            ?.map { it.article }
            ?.subscribeBy({ Log.warn("Failed to fetch article for $article: $it") }) { articleFeedArticle ->
                updateTopBarWithArticle(articleFeedArticle!!)
            }
    }

    // Needs context, config, top bar config and view. Share shows only with a share link and share
    // config. Bookmark shows only with the saved articles service and bookmark config.
    private fun updateTopBarWithArticle(articleFeedArticle: NewsArticleFeedArticle) {
        val context = this.context
            ?: return

        val appConfig = userProfile.appConfig
            ?: return

        val topBarConfig = appConfig.topBarConfig
            ?: return

        val rootView = this@NewsArticleFragment.getView()
            ?: return

        val callbacks: Map<String, () -> Unit> = mapOf(
            "Share" to { shareWithArticleFeedArticle(articleFeedArticle, context) },
            "Bookmark" to { savedArticlesService?.toggleArticle(articleFeedArticle.publisherId) }
        )

        val visibleButtons = mutableListOf<String>()

        if (articleFeedArticle.shareLinkUrl != null && topBarConfig.shareArticleConfig != null) {
            visibleButtons.add("Share")
        }

        if (savedArticlesService != null && topBarConfig.bookmarkConfig != null) {
            visibleButtons.add("Bookmark")
        }

        // Counts as unsaved when the service or its current value is missing.
        val articleIsSaved: Boolean = savedArticlesService?.articles?.value?.contains(articleFeedArticle.publisherId) ?: false

        updateTopBar(topBarConfig, rootView, visibleButtons, buttonStates = mapOf("Bookmark" to articleIsSaved), buttonCallbacks = callbacks)
    }

    // Builds the initial top bar, then refreshes it each time the saved articles change, until the
    // view is destroyed.
    private fun configureTopBar(
        topBarConfig: TopBarConfig,
        view: View,
        buttons: List<String>,
        buttonStates: Map<String, Boolean>,
        buttonCallbacks: Map<String, () -> Unit>
    ) {
        updateTopBar(topBarConfig, view, buttons, buttonStates, buttonCallbacks)
        savedArticlesService?.articles?.subscribe { updateTopBarWithCurrentArticle() }?.disposeIn(disposeBag)
    }

    // The title mode comes from the original navigation source and the close action closes the
    // swiper. The miniplayer subscription ends with the view.
    private fun updateTopBar(topBarConfig: TopBarConfig,
                             view: View,
                             buttons: List<String>,
                             buttonStates: Map<String, Boolean>,
                             buttonCallbacks: Map<String, () -> Unit>) =
            setupTopBarInView(
                view,
                topBarConfig,
                buttons,
                titleModeFromNavigationSource(originalNavigationSource, topBarConfig.titleConfig),
                buttonStates,
                buttonCallbacks,
                { closeSwiper() }
            ).manageMiniplayer().disposeIn(disposeBag)

    // CLOSE_BUTTON mode or a modal presentation shows a text close button and hides back.
    // Otherwise a tinted back arrow shows and the title also closes the swiper.
    private fun configureCloseMode(articlesDisplayConfiguration: NewsArticlesDisplayConfiguration) {
        val stripView = topBarContainer
        val topBarLayout = stripView?.findViewById<LinearLayout>(R.id.m_articles_top_bar_container)
        val closeButton = stripView?.findViewById<Button>(R.id.m_articles_top_scroll_bar_close_button)
        val backButton = stripView?.findViewById<ImageButton>(R.id.m_articles_top_scroll_bar_back_button)
        val title = stripView?.findViewById<TextView>(R.id.m_articles_top_scroll_bar_title)

        if (articlesDisplayConfiguration.articleCloseMode == ArticleCloseMode.CLOSE_BUTTON || modal) {
            closeButton?.visibility = View.VISIBLE
            closeButton?.setOnClickListener { closeSwiper() }
            closeButton?.text = localeContext.getString(R.string.ui_close_button)
            closeButton?.setTextColor(articlesDisplayConfiguration.articleBrowserTintColor.colorForCurrentTheme(context))
            title?.setPadding(resources.getDimensionPixelSize(R.dimen.m_articles_top_bar_title_left_padding), 0, 0, 0)
            backButton?.visibility = View.GONE
        } else {
            closeButton?.visibility = View.GONE
            backButton?.visibility = View.VISIBLE
            backButton?.setColorFilter(articlesDisplayConfiguration.articleBrowserTintColor.colorForCurrentTheme(context))
            title?.setTextColor(articlesDisplayConfiguration.articleBrowserTintColor.colorForCurrentTheme(context))
            backButton?.setOnClickListener { closeSwiper() }
            title?.setOnClickListener { closeSwiper() }
            val padding = resources.getDimensionPixelSize(R.dimen.m_articles_top_bar_horizontal_padding)
            topBarLayout?.setPadding(padding, 0, padding, 0)
        }
    }

    // If the current page is still the one that last got a plain page view, a page view with
    // BackButton as the source is sent again, for example when returning from another screen.
    override fun onResume() {
        super.onResume()

        launchWithOuterScope(viewLifecycleOwner.lifecycleScope) {
            val article = currentArticle()
            val innerIndex = currentIndex

            if (article != null && innerIndex != null &&
                latestArticleForPageView == ArticleWithIndex(article, innerIndex)) {
                navigationSource = NavigationSource.BackButton
                analyticsSendOnNavigatedToPage(article)
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Each pause closes the analytics session. onResume may open a new page view.
        eventListener.onClose()
    }

    // Any failure, including an index outside the entries, is logged and gives null.
    private suspend fun newsArticleAtIndex(index: Int): NewsArticle? {
        try {
            // Slot ad entries give no feed article, so they resolve to null.
            val articleFeedArticle = fragmentArticles.entries[index].articleFeedArticle()
            return articleFeedArticle?.makeArticle()
        } catch (exception : Throwable) {
            Log.warn("Error getting article feed article: $exception")
        }

        return null
    }

    // Has no try block, unlike newsArticleAtIndex, so an index outside the entries throws to the
    // caller.
    private fun newsArticleIdentificationAtIndex(index: Int): NewsArticleIdentification? {
        return when (val swiperEntry = fragmentArticles.entries[index]) {
            is NewsArticleFragmentArticles.SwiperEntry.Article -> swiperEntry.article
            is NewsArticleFragmentArticles.SwiperEntry.SlotAd -> null
        }
    }
}
