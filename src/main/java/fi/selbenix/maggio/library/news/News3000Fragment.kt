/*
 * Shows one news feed page as a scrolling list, or as a purchase flow view when the feed names an
 * asset. onCreate reads the page's arguments and gets a feed provider. For authorised sections, it
 * also restarts the feed on token or credential changes. onCreateView builds the banner ad
 * provider, and onViewCreated builds the list controller that uses it, so the two must run in that
 * order. Feeds come back through onNewsFeedUpdated into updateViews, which decides which view to
 * show. Subscriptions tied to the fragment go in disposeBag, and those tied to the current view go
 * in viewDisposeBag.
 */
package fi.selbenix.maggio.library.news

import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope

import fi.selbenix.common.CommonIntentLauncher
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.common.Optional
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.ui.runIfInternet
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.ads.AdViewProviderRegistry
import fi.selbenix.maggio.library.ads.FrontSectionBannerAdStorage
import fi.selbenix.maggio.library.ads.FrontSectionBannerAdViewProvider
import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.news.configuration.NewsFeedClientConfiguration
import fi.selbenix.maggio.library.news.newslist.ViewModelUpdater
import fi.selbenix.maggio.library.paywall.PurchaseFlowViewPresenter
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.standalone.databinding.MFragmentN3kListBinding
import fi.selbenix.maggio.library.ui.ContainerVisibilityListener
import fi.selbenix.maggio.library.ui.FrontSectionChangeNotifier
import fi.selbenix.maggio.library.ui.RemoteDataUpdateCoordinator
import fi.selbenix.maggio.library.ui.ScrollableFragment
import fi.selbenix.maggio.library.ui.TabConfigEquality
import fi.selbenix.maggio.library.ui.WebViewMediaUploadHelper
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.BehaviorSubject

import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

import java.lang.ref.WeakReference

/**
 * Adds itself as a listener to the feed provider in onCreate, to the front section notifier in
 * onCreateView and to context component callbacks in onAttach; these are removed in onDestroy and
 * onDetach.
 */
class News3000Fragment : Fragment(), ViewModelUpdater.Listener, TabConfigEquality, ScrollableFragment,
    FrontSectionChangeNotifier.FrontSectionChangeNotifierListener, ContainerVisibilityListener,
    NewsFeedProviderImpl.NewsFeedUpdateListener {

    /**
     * Set in onCreateView and cleared in onDestroyView; while it is null, updateViews does
     * nothing, but latestNewsFeed still moves on to the newest feed.
     */
    private var binding: MFragmentN3kListBinding? = null

    /**
     * Created in onActivityCreated only when a feed provider exists, and destroyed in onDestroy.
     */
    private var viewModelUpdater: ViewModelUpdater? = null
    private var newsFeedProvider: NewsFeedProviderImpl? = null

    /**
     * Created in onViewCreated and cleared only in onDestroy; onDestroyView calls into it but
     * keeps the reference.
     */
    private var controller: News3000ListController? = null

    /**
     * True only while this page's position is the selected one; onPageSelected flips it and
     * mirrors it onto banner ad visibility.
     */
    private var isActiveForTheUser = false

    override var position: Int = 0
    private var groupId: String? = null
    private var section: String? = null
    private var isDynamicContent: Boolean = false
    private var isAuthSection: Boolean = false
    private var purchaseFlowViewPresenter: PurchaseFlowViewPresenter? = null
    /**
     * The feed before the current one, kept so updateViews can tell whether the asset changed.
     */
    private var latestNewsFeed: NewsFeed? = null

    /**
     * Lazily read from the arguments with the API-level-specific getParcelable overload; the !!
     * throws if the key is missing or holds another type, so the first access in onCreate fails
     * fast.
     */
    private val feedConfiguration: NewsFeedClientConfiguration by lazy {
        val arguments = requireArguments()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            arguments.getParcelable("news_list_configuration", NewsFeedClientConfiguration::class.java)
        } else {
            @Suppress("DEPRECATION")
            val parcelable = arguments.getParcelable<Parcelable>("news_list_configuration")
            parcelable as? NewsFeedClientConfiguration
        }!!
    }

    /**
     * Read again on every access and may be null, in which case no ad view is created.
     */
    private val adViewProviderRegistry: AdViewProviderRegistry?
        get() = Provider.async?.adViewProviderRegistry

    /**
     * Lives as long as the fragment and is disposed in onDestroy.
     */
    private val disposeBag = CompositeDisposable()
    /**
     * Cleared in onDestroyView, so each new view starts with no view subscriptions.
     */
    private val viewDisposeBag = CompositeDisposable()
    /**
     * Replays the latest active state to late subscribers; until onPageSelected first emits, the
     * impression beacon stream stays silent.
     */
    private val isActivePublisher = BehaviorSubject.create<Boolean>()
    /**
     * Created in onCreateView and handed to the controller in onViewCreated.
     */
    private var bannerAdViewProvider: FrontSectionBannerAdViewProvider? = null
    /**
     * Passed to each purchase flow presenter that updateViews creates.
     */
    private val mediaUploadHelper = WebViewMediaUploadHelper(this)
    private val userProfile: UserProfile = Provider.static.userProfile
    private val frontSectionChangeNotifier: FrontSectionChangeNotifier = Provider.static.frontSectionChangeNotifier
    private val remoteDataUpdateCoordinator: RemoteDataUpdateCoordinator

    init {
        remoteDataUpdateCoordinator = Provider.static.remoteDataUpdateCoordinator
    }

    /**
     * Read again on every access; when it is null there is no feed provider and no impression
     * beacons.
     */
    private val newsFeedProviderFactory: NewsFeedProviderFactory?
        get() = Provider.async?.newsFeedProviderFactory

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val arguments = requireArguments()

        // Only authorised sections subscribe to token and credential changes below.
        isAuthSection = feedConfiguration.sendAuthorizationHeader

        newsFeedProvider = newsFeedProviderFactory?.getNewsFeedProvider(feedConfiguration)

        // Missing arguments fall back to position -1, a null group, an empty section and
        // non-dynamic content.
        position = arguments.getInt("position", -1)
        groupId = arguments.getString("group_id", null)
        section = arguments.getString(SECTION, "")
        isDynamicContent = arguments.getBoolean(IS_DYNAMIC_CONTENT, false)

        if (isAuthSection) {
            // Each token emission from the entitlements provider starts a feed update.
            Provider.asyncOptionalSingle { entitlementsProvider }
                .toObservable()
                .flatMap { optional -> optional.value?.jwtObservable ?: Observable.just(Optional(null)) }
                .subscribeBy {
                    startFeedUpdate()
                }
                .disposeIn(disposeBag)

            // The credential change flow is collected in lifecycleScope, so collection ends with
            // the fragment's lifecycle.
            Provider.asyncOptionalSingle { oauth2LoginManager }.subscribeBy {
                val credentialsDidChangeFlow = it.value?.credentialsDidChangeFlow
                if (credentialsDidChangeFlow != null) {
                    credentialsDidChangeFlow
                        .onEach { startFeedUpdate() }
                        .launchIn(lifecycleScope)
                }
            }.disposeIn(disposeBag)
        }

        // Added last, so feed results reach onNewsFeedUpdated only after the fields above are set.
        newsFeedProvider?.addListener(this)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The elvis return skips the updater entirely when there is no provider; the current
        // userVisibleHint is passed in as its starting value.
        viewModelUpdater = ViewModelUpdater(
            newsFeedProvider ?: return,
            this,
            userVisibleHint,
            remoteDataUpdateCoordinator
        )
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Registered so the context's component callbacks, such as configuration changes, reach
        // this fragment; unregistered in onDetach.
        context.registerComponentCallbacks(this)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val activity = requireActivity()
        val userProfile = userProfile
        val feedConfiguration = feedConfiguration
        val section = this.section ?: ""

        // For example, group "sports" at position 2 gives "sports-2", and a null group gives
        // "group-2".
        val viewId = "${groupId ?: "group"}-${position}"

        val controller = News3000ListController(
            activity,
            userProfile,
            feedConfiguration,
            section,
            groupId,
            viewId,
            view,
            view.findViewById<TouchInterceptorFrameLayout>(R.id.m_n3k_content_view),
            newsFeedProvider?.url,
            newsFeedProvider,
            isDynamicContent,
            currentCoroutineContext = lifecycleScope,
            bannerAdViewProvider = bannerAdViewProvider
        )

        // A pull to refresh updates the feed only when there is internet; otherwise the controller
        // is told to stop its refreshing state.
        controller.requestFeedRefreshObservable.subscribeBy(
            onNext = {
                runIfInternet(context, run = {
                    startFeedUpdate()
                }, runElse = {
                    this.controller?.cancelRefreshing()
                })
            }
        ).disposeIn(viewDisposeBag)

        this.controller = controller

        // Posting defers viewDidAppear until the view's message queue runs; if the controller is
        // gone by then, a warning is logged.
        view.post {
            this.controller?.viewDidAppear() ?: Log.warn("missed n3k viewDidAppear event")
        }

        setUpImpressionBeacons(controller)

        // External links open only while the fragment still has a context.
        controller.externalUrlOpenObservable.subscribeBy(onNext = { url ->
            context?.let { CommonIntentLauncher.openUrlInExternalBrowser(url.toString(), it) }
        }).disposeIn(viewDisposeBag)
    }

    /**
     * Called by the ViewModelUpdater; the model is dropped when no controller exists.
     */
    override fun onViewModelUpdate(viewModel: fi.selbenix.maggio.library.news.newslist.ViewModel) {
        controller?.viewModel = viewModel
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = MFragmentN3kListBinding.inflate(inflater, container, false)
        this.binding = binding

        val context = requireContext()
        // Held weakly because the ad provider lambda outlives the view, until onDestroy.
        val weakContainer = WeakReference(container)

        val provider = FrontSectionBannerAdViewProvider(
            context,
            adViewProvider = { adProvider, adData ->
                weakContainer.get()?.let { view ->
                    val widthDp = Helpers.convertPixelsToDp(context, view.width).toInt()
                    val heightDp = Helpers.convertPixelsToDp(context, view.height).toInt()
                    if (widthDp != 0) {
                        adViewProviderRegistry?.createAdView(
                            adProvider,
                            adData ?: "",
                            widthDp,
                            heightDp
                        )
                    } else {
                        null
                    }
                }
            },
            FrontSectionBannerAdStorage()
        )
        // Stored before onViewCreated reads it for the controller.
        bannerAdViewProvider = provider

        // Applies an active state that onPageSelected may have set before the provider existed.
        if (isActiveForTheUser) {
            provider.adsAreVisible = true
        }

        frontSectionChangeNotifier.addListener(this)
        // Update in case onPageSelected has already been called
        if (frontSectionChangeNotifier.currentPage == position) {
            onPageSelected(position)
        }

        return binding.root
    }

    /**
     * Null feeds are ignored. The update is applied before latestNewsFeed is replaced, so
     * updateViews compares the new feed against the previous one.
     */
    override fun onNewsFeedUpdated(url: String, feed: NewsFeed?) {
        if (feed == null) {
            return
        }
        updateViews(feed, latestNewsFeed)
        latestNewsFeed = feed
    }

    override fun resetScroll() {
        controller?.scrollToTop()
    }

    /**
     * Only a change flips state, but every call re-emits the current state. For example, at
     * position 3, selecting 3 while inactive activates the page and shows ads, and selecting 4
     * then deactivates it.
     */
    override fun onPageSelected(position: Int) {
        if (isActiveForTheUser && this.position != position) {
            isActiveForTheUser = false
            bannerAdViewProvider?.adsAreVisible = false
        } else if (!isActiveForTheUser && this.position == position) {
            isActiveForTheUser = true
            bannerAdViewProvider?.adsAreVisible = true
        }
        isActivePublisher.onNext(isActiveForTheUser)
    }

    /**
     * A tab whose feed url is null never matches.
     */
    override fun matches(tabConfiguration: TabConfiguration): Boolean {
        val url = tabConfiguration.newsFeedConfig?.url
        return url != null && url == feedConfiguration.url
    }

    override fun onResume() {
        super.onResume()
        // Every resume asks the provider for a fresh feed.
        startFeedUpdate()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        controller?.onConfigurationChanged(newConfig)
    }

    override fun onDestroyView() {
        // The controller is told the view is going away before the view subscriptions are dropped.
        controller?.onDestroyView()
        controller?.viewDidDisappear() ?: Log.warn("missed n3k viewDidDisappear event")
        // The view's subscriptions go with it; onViewCreated makes them again for the next view.
        viewDisposeBag.clear()
        binding = null
        super.onDestroyView()
    }

    override fun onDestroy() {
        // Tears down the listeners and providers set up in onCreate and onCreateView before
        // dropping the references.
        viewModelUpdater?.onDestroy()
        frontSectionChangeNotifier.removeListener(this)
        newsFeedProvider?.removeListener(this)
        bannerAdViewProvider?.invalidate()
        // This disposes every subscription added in onCreate.
        disposeBag.dispose()
        viewModelUpdater = null
        controller = null
        bannerAdViewProvider = null
        super.onDestroy()
    }

    @Deprecated("Deprecated in Java")
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)

        // Authorised sections refresh each time the page becomes visible through the legacy
        // visibility hint.
        if (isVisibleToUser && isAuthSection) {
            startFeedUpdate()
        }
    }

    override fun onContainerAppeared() {
        controller?.onContainerAppeared()
    }

    override fun onContainerDisappeared() {
        controller?.onContainerDisappeared()
    }

    override fun onDetach() {
        // Runs before super.onDetach, while requireContext still returns the attached context.
        requireContext().unregisterComponentCallbacks(this)
        super.onDetach()
    }

    private fun setUpImpressionBeacons(controller: News3000ListController) {
        data class CombinedValues(
            val isActive: Boolean,
            val indexes: Set<NewsListIndex>
        )

        // Without a beacon poster, nothing is subscribed; otherwise the subscription lives with
        // the view.
        newsFeedProviderFactory?.impressionBeaconPoster?.let { impressionBeaconPoster ->
            Observable.combineLatest(
                isActivePublisher,
                controller.visibleNewsIndexesObservable
            ) { isActive, indexes ->
                CombinedValues(isActive, indexes)
            }.filter { it.isActive }
                .map { it.indexes }
                .scan(emptySet<NewsListIndex>() to emptySet<NewsListIndex>()) { (previous, _), value -> value to value - previous }
                .subscribeBy(onNext = { (_, newIndexes) ->
                    newIndexes.forEach { index ->
                        val impressionBeacons = controller.positionedItemAtIndex(index)
                            .article?.articleItem?.articleInfo?.article?.impressionBeacons
                        // Articles without impression beacons are skipped.
                        if (impressionBeacons != null) {
                            impressionBeaconPoster.postToBeacons(impressionBeacons)
                        }
                    }
                })
                .disposeIn(viewDisposeBag)
        }
    }

    /**
     * Does nothing without a provider; results come back through onNewsFeedUpdated.
     */
    private fun startFeedUpdate() {
        newsFeedProvider?.update()
    }

    private fun updateViews(feed: NewsFeed, previousFeed: NewsFeed?) {
        val binding = binding ?: return
        with(binding) {
            val container = mAlternateViewContainer
            val contentView = mN3kContentView
            val scrollView = mN3kContentScrollView

            val asset = feed.asset
            if (asset != null) {
                val presenter = purchaseFlowViewPresenter
                val isSameAsset = asset == previousFeed?.asset
                val isShowingAlternateView = container.isVisible
                // When the same asset is already on screen with a live presenter, only its context
                // is refreshed and the list stays hidden.
                if (isSameAsset && isShowingAlternateView && presenter != null) {
                    presenter.updateContext()
                    return
                }
                // Any other asset change disposes the old presenter and hides the list before a
                // new presenter is requested.
                presenter?.dispose(true)
                container.isVisible = true
                contentView.isVisible = false
                scrollView.isVisible = false
                // The new presenter is stored only when this factory callback runs.
                Provider.purchaseFlowViewPresenterFactory.last {
                    val presenter = it?.presenterFromAsset(
                        assetName = asset,
                        scope = viewLifecycleOwner.lifecycleScope,
                        containerView = container,
                        configuration = PurchaseFlowViewPresenter.Configuration(),
                        mediaUploadHelper = mediaUploadHelper,
                        closeListener = {
                            Provider.fragmentPresenter.last { fragmentPresenter ->
                                if (isDynamicContent && fragmentPresenter != null) {
                                    try {
                                        fragmentPresenter.popFragment()
                                    } catch (e: Throwable) {
                                        Log.warn(e)
                                    }
                                }
                            }
                        }
                    )
                    presenter?.presentView()
                    purchaseFlowViewPresenter = presenter
                }
                // Pull to refresh is off while the purchase flow view is shown.
                binding.mNewsListRefreshContainer.isEnabled = false
            } else {
                // Without an asset, the purchase view is torn down, the list is shown again, the
                // feed goes to the controller and pull to refresh is turned back on.
                purchaseFlowViewPresenter?.dispose(true)
                purchaseFlowViewPresenter = null
                container.removeAllViews()
                container.isVisible = false
                contentView.isVisible = true
                scrollView.isVisible = true

                controller?.onFeedUpdated(feed)
                binding.mNewsListRefreshContainer.isEnabled = true
            }
        }
    }

    companion object {

        const val IS_DYNAMIC_CONTENT = "is_dynamic_content"
        const val SECTION = "section"

        /**
         * The bundle keys written here must match those read in onCreate and by feedConfiguration.
         */
        @JvmStatic
        fun newInstance(
            position: Int,
            newsFeedClientConfiguration: NewsFeedClientConfiguration,
            groupId: String,
            section: String,
            isDynamicContent: Boolean = false
        ): News3000Fragment = News3000Fragment().apply {
            arguments = Bundle().apply {
                putInt("position", position)
                putParcelable("news_list_configuration", newsFeedClientConfiguration)
                putString("group_id", groupId)
                putString(SECTION, section)
                putBoolean(IS_DYNAMIC_CONTENT, isDynamicContent)
            }
        }
    }
}
