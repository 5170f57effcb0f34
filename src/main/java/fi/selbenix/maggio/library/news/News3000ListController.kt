/*
 * Turns a NewsFeed into positioned item views. The viewModel setter or onFeedUpdated stores the
 * feed and calls relayout, which asks the FeedStylingController for a layout at the list's width
 * in points. Layout results come back through layoutOutputListener to showLayoutOutput. That
 * method rebuilds every child of contentView, sizes it to the content and publishes the visible
 * indexes. feed, layoutOutput and laidOutWidth are shared between these steps, and layoutOutput
 * must exist before positionedItemAtIndex is called. onDestroyView detaches the listener and tap
 * handler so later outputs or taps do not touch released views.
 */
package fi.selbenix.maggio.library.news

import android.app.Activity
import android.content.res.Configuration
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.view.isVisible
import androidx.core.widget.NestedScrollView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import fi.selbenix.common.Log
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.ads.FrontSectionBannerAdViewProvider
import fi.selbenix.maggio.library.assetpacks.AssetPack
import fi.selbenix.maggio.library.n3k.AssetAccess
import fi.selbenix.maggio.library.n3k.FeedSectionInfo
import fi.selbenix.maggio.library.n3k.FeedStylingController
import fi.selbenix.maggio.library.n3k.LayoutOutput
import fi.selbenix.maggio.library.n3k.LayoutRect
import fi.selbenix.maggio.library.n3k.ListPositionedItem
import fi.selbenix.maggio.library.n3k.ViewInfo
import fi.selbenix.maggio.library.n3k.colorMode
import fi.selbenix.maggio.library.n3k.dpToPixels
import fi.selbenix.maggio.library.n3k.pxToPoints
import fi.selbenix.maggio.library.news.banner.NewsBannerAd
import fi.selbenix.maggio.library.news.configuration.NewsFeedClientConfiguration
import fi.selbenix.maggio.library.news.newslist.ViewModel
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.standalone.databinding.NewsListProgressbarAndErrorBinding
import fi.selbenix.maggio.library.ui.NavigationSource
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import java.net.URL
import kotlinx.coroutines.CoroutineScope

/**
 * Shows one news feed as an n3k list: the feed is laid out by the FeedStylingController for the
 * width of the list, and the rows are built by a News3000LayoutViewProvider inside contentView (in
 * the m_n3k_content_scroll_view of rootView). Taps open articles in the article reader (or hand
 * them to articleTapOverride), open links and run tap actions; pull to refresh asks for a new feed
 * through requestFeedRefreshObservable. The view model decides whether the list, the progress bar
 * or the loading error is shown.
 */
class News3000ListController(
    private val activity: Activity,
    private val userProfile: UserProfile,
    private val feedConfiguration: NewsFeedClientConfiguration,
    private val section: String,
    private val groupId: String?,
    private val viewId: String,
    private val rootView: View,
    private val contentView: TouchInterceptorFrameLayout,
    private val feedUrl: String?,
    private val provider: NewsFeedProviderImpl?,
    private val isDynamicContent: Boolean,
    private val tabTitle: String? = null,
    private val singleArticleMode: Boolean = false,
    private val articleTapOverride: ((NewsArticle) -> Unit)? = null,
    private val bannerAdViewProvider: FrontSectionBannerAdViewProvider? = null,
    private val updateFrontTab: Boolean = false,
    private val currentCoroutineContext: CoroutineScope,
) {
    /**
     * A PublishSubject, so a pull to refresh reaches only the subscribers present at that moment.
     */
    private val requestFeedRefreshSubject = PublishSubject.create<Unit>()
    private val externalUrlOpenSubject = PublishSubject.create<URL>()
    /**
     * Starts with an empty set, so a new subscriber gets the current visible items at once.
     */
    private val visibleNewsIndexesSubject = BehaviorSubject.createDefault(emptySet<NewsListIndex>())

    val requestFeedRefreshObservable: Observable<Unit> = requestFeedRefreshSubject
    val externalUrlOpenObservable: Observable<URL> = externalUrlOpenSubject
    /**
     * Scrolling recalculates the set on every scroll step, but subscribers only get it when the
     * set itself changes.
     */
    val visibleNewsIndexesObservable: Observable<Set<NewsListIndex>> = visibleNewsIndexesSubject.distinctUntilChanged()

    val view: View?
        get() = rootView

    private val scrollView: NestedScrollView? = rootView.findViewById(R.id.m_n3k_content_scroll_view)
    private val refreshContainer: SwipeRefreshLayout? = rootView.findViewById(R.id.m_news_list_refresh_container)
    /**
     * Inflated and attached only when the root is a FrameLayout; otherwise the progress bar and
     * error view do not exist and the view model's flags for them are ignored.
     */
    private val statusViews: NewsListProgressbarAndErrorBinding? = (rootView as? FrameLayout)?.let {
        NewsListProgressbarAndErrorBinding.inflate(LayoutInflater.from(activity), it, true)
    }

    /**
     * Null when the async provider or its factory is missing; then nothing is ever laid out and
     * init logs a warning.
     */
    private val stylingController: FeedStylingController? = Provider.async?.feedStylingControllerProvider?.factory?.invoke()
    /**
     * Built only together with a styling controller; the tap and URL callbacks route item
     * selections back into this controller.
     */
    private val layoutViewProvider: News3000LayoutViewProvider? = stylingController?.let {
        News3000LayoutViewProvider(
            activity,
            News3000ImageURLMaker(),
            it,
            ::onArticleTapped,
            ::onUrlTapped,
            bannerAdViewProvider,
            scope = currentCoroutineContext,
        )
    }

    private var feed: NewsFeed? = null
    private var layoutOutput: LayoutOutput? = null
    /**
     * The width in pixels of the last layout request; 0 means the next layout change with any
     * nonzero width triggers a relayout.
     */
    private var laidOutWidth = 0
    /**
     * Read by showLayoutOutput, so views built while the list is on screen also get their appear
     * callback.
     */
    private var isVisibleToUser = false

    /**
     * A null model leaves the views as they are. A model without a feed updates the visibility
     * flags but keeps the current feed and layout.
     */
    var viewModel: ViewModel? = null
        set(value) {
            field = value
            value ?: return
            refreshContainer?.isRefreshing = value.isRefreshing
            statusViews?.mNewsProgressbar?.isVisible = value.isProgressBarVisible
            statusViews?.mNewsLoadingFailed?.isVisible = value.isLoadingFailedViewVisible
            scrollView?.isVisible = value.isGridViewVisible
            value.newsFeed?.let { onFeedUpdated(it) }
        }

    init {
        // Touch coordinates are converted to layout points. Returning true only when the provider
        // handled the selection lets the interceptor consume the tap.
        contentView.tapHandler = { event ->
            val point = LayoutRect.point(pxToPoints(event.x.toInt()), pxToPoints(event.y.toInt()))
            (layoutViewProvider?.didSelectItem(point, this) ?: SelectionItemAction.NOT_HANDLED) != SelectionItemAction.NOT_HANDLED
        }
        refreshContainer?.setOnRefreshListener { requestFeedRefreshSubject.onNext(Unit) }
        // Each scroll change recomputes which items meet the visible area.
        scrollView?.setOnScrollChangeListener { _: NestedScrollView, _: Int, _: Int, _: Int, _: Int -> updateVisibleIndexes() }
        (scrollView ?: contentView).addOnLayoutChangeListener { v, _, _, _, _, _, _, _, _ ->
            if (v.width != laidOutWidth) v.post { relayout() }
        }
        // Layout results arrive through this listener, not from the layout call itself.
        stylingController?.layoutOutputListener = { output -> showLayoutOutput(output) }
        if (stylingController == null) Log.warn("News list $viewId: no feed styling controller")
    }

    fun onFeedUpdated(feed: NewsFeed?) {
        this.feed = feed
        // Banner ads in the feed are preloaded before layout. A null feed gives an empty list.
        bannerAdViewProvider?.preloadAds(feed?.items.orEmpty().filterIsInstance<NewsBannerAd>())
        relayout()
    }

    /**
     * Requires a layout output and an index inside its rows and items; otherwise this throws.
     */
    fun positionedItemAtIndex(index: NewsListIndex): ListPositionedItem =
        layoutOutput!!.positionedItems[index.row][index.item]

    fun cancelRefreshing() {
        refreshContainer?.isRefreshing = false
    }

    fun scrollToTop() {
        scrollView?.scrollTo(0, 0)
    }

    fun setBackgroundColor(color: Int) {
        rootView.setBackgroundColor(color)
    }

    fun onConfigurationChanged(newConfig: Configuration) {
        // The width is reset so that a later layout change at the same width still relays out. The
        // immediate relayout picks up a new font scale or colour mode even when the width did not
        // change.
        laidOutWidth = 0
        relayout()
    }

    /**
     * The flag is set first, so a layout output arriving afterwards also notifies its new views.
     */
    fun viewDidAppear() {
        isVisibleToUser = true
        layoutViewProvider?.viewDidAppear()
        updateVisibleIndexes()
        onContainerAppeared()
    }

    fun viewDidDisappear() {
        isVisibleToUser = false
        layoutViewProvider?.viewDidDisappear()
        onContainerDisappeared()
    }

    fun onContainerAppeared() {
        forEachVisibilityAwareView(contentView) { it.onContainerAppear() }
    }

    fun onContainerDisappeared() {
        forEachVisibilityAwareView(contentView) { it.onContainerDisappear() }
    }

    /**
     * Views go back to the provider before the listener is removed; any later layout output is
     * then ignored.
     */
    fun onDestroyView() {
        releaseItemViews()
        stylingController?.layoutOutputListener = null
        layoutViewProvider?.dispose()
        contentView.tapHandler = null
    }

    /** Lays the feed out again for the list's current width (once the list has one). */
    private fun relayout() {
        // Without a controller or a feed there is nothing to lay out, and the current views stay.
        val controller = stylingController ?: return
        val items = feed?.items ?: return
        val width = (scrollView ?: contentView).width
        // Before the first measure the width is 0; the layout change listener calls relayout again
        // once a width exists.
        if (width == 0) return
        val layoutSpec = Provider.async?.layoutSpecProvider?.layoutSpec ?: run {
            Log.warn("News list $viewId: no layout specification")
            return
        }
        // Recorded before layout so the layout change listener does not request the same width
        // again.
        laidOutWidth = width
        val height = (scrollView ?: contentView).height
        // Without an asset pack an empty one is used, so layout still runs.
        val assetAccess = AssetAccess.newWithAssetPack(Provider.static.assetPackProvider.assetPack ?: AssetPack.noAssetPack())
        // The view frame starts at the origin and has the list's size converted from pixels to
        // points.
        val viewInfo = ViewInfo(colorMode(activity), activity.resources.displayMetrics.density.toDouble(), LayoutRect(0.0, 0.0, pxToPoints(width), pxToPoints(height)))
        val sectionInfo = FeedSectionInfo(name = feed?.section?.name ?: section, title = tabTitle)
        val textScale = activity.resources.configuration.fontScale.toDouble()
        // A null result means the layout failed; on success the output is delivered later through
        // layoutOutputListener.
        if (controller.layout(items, layoutSpec, assetAccess, viewInfo, sectionInfo, textScale) == null) {
            Log.warn("News list $viewId: the feed could not be laid out")
        }
    }

    private fun showLayoutOutput(output: LayoutOutput) {
        val viewProvider = layoutViewProvider ?: return
        // Stored before views are built, because viewAt and positionedItemAtIndex read it.
        layoutOutput = output
        viewProvider.updateWithLayoutOutput(output)
        // All previous children are removed after the provider has the new output; only
        // NewsItemViews are handed back to the provider.
        releaseItemViews()
        // One view per positioned item, added row by row; items for which the provider gives no
        // view are skipped.
        output.positionedItems.forEachIndexed { row, items ->
            items.indices.forEach { item ->
                viewProvider.viewAt(NewsListIndex(row, item), this)?.let { contentView.addView(it) }
            }
        }
        // The height is the lowest frame edge in points. Frames ending at 120.0 and 340.5 give
        // 340.5, and an empty layout gives 0.0.
        val contentHeight = output.positionedItems.flatten().maxOfOrNull { it.positionedItem.frame.maxY } ?: 0.0
        // If contentView has no layout params yet, its height is left unchanged.
        contentView.layoutParams = contentView.layoutParams?.apply { height = dpToPixels(contentHeight).toInt() }
        output.backgroundColor?.let { rootView.setBackgroundColor(it.colorForCurrentTheme(activity)) }
        // Only views added while the list is visible get the appear callback here.
        if (isVisibleToUser) onContainerAppeared()
        updateVisibleIndexes()
    }

    private fun releaseItemViews() {
        val views = (0 until contentView.childCount).map { contentView.getChildAt(it) }
        contentView.removeAllViews()
        views.filterIsInstance<NewsItemView>().forEach { layoutViewProvider?.releaseView(it, this) }
    }

    /** The items whose frames meet the visible part of the list. */
    private fun updateVisibleIndexes() {
        // Both bounds are in points. Without a scroll view the top is 0 and the bottom is the
        // content view's height.
        val output = layoutOutput ?: return
        val scroll = scrollView
        val top = pxToPoints(scroll?.scrollY ?: 0)
        val bottom = top + pxToPoints(scroll?.height ?: contentView.height)
        val visible = mutableSetOf<NewsListIndex>()
        output.positionedItems.forEachIndexed { row, items ->
            items.forEachIndexed { item, positioned ->
                val frame = positioned.positionedItem.frame
                // The overlap test is strict. With top 100 and bottom 700, a frame from 650 to 800
                // counts as visible, but one ending exactly at 100 does not.
                if (frame.maxY > top && frame.y < bottom) visible.add(NewsListIndex(row, item))
            }
        }
        visibleNewsIndexesSubject.onNext(visible)
    }

    /**
     * Precedence is: the override, then an external browser URL, then the article reader. Tapped
     * items that are not articles return false.
     */
    private fun onArticleTapped(item: Any): Boolean {
        val article = item as? NewsArticle ?: return false
        articleTapOverride?.let {
            it(article)
            return true
        }
        article.externalBrowserUrl?.let { url ->
            externalUrlOpenSubject.onNext(URL(url))
            return true
        }
        // Dynamic feed content is passed only when both the flag and a provider are present; the
        // provider's URL is used when feedUrl is null.
        val dynamicFeedContent = if (isDynamicContent && provider != null) {
            NewsArticleFragment.DynamicFeedContent(feedUrl ?: provider.url, provider)
        } else {
            null
        }
        return NewsArticleFragmentFactory.pushNewsArticleFragment(
            activity,
            userProfile,
            feedConfiguration.articlesDisplayConfiguration,
            NavigationSource.SectionFront(section),
            article,
            groupId,
            forceSingleArticle = singleArticleMode,
            updateFrontTab = updateFrontTab,
            dynamicFeedContent = dynamicFeedContent,
        )
    }

    /**
     * NOT_HANDLED when no universal link opener exists or it returns null.
     */
    private fun onUrlTapped(url: String): SelectionItemAction =
        Provider.universalLinkOpener.value
            ?.tryToOpenUniversalLink(url, NavigationSource.SectionFront(section), null) {}
            ?: SelectionItemAction.NOT_HANDLED

    /**
     * Walks depth first, calling block on the view itself before its children.
     */
    private fun forEachVisibilityAwareView(view: View, block: (ContainerVisibilityAwareView) -> Unit) {
        if (view is ContainerVisibilityAwareView) block(view)
        if (view is ViewGroup) (0 until view.childCount).forEach { forEachVisibilityAwareView(view.getChildAt(it), block) }
    }
}
