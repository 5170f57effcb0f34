/*
 * Runs a news search screen: onCreate builds a SearchNewsInteractor from the URL template
 * argument, onCreateView sets up the SearchView toolbar, and onViewCreated builds the
 * News3000ListController after layout. A submitted query goes to interactor.update, and the
 * interactor's contentAvailable results go to the list controller and change its background. The
 * last feed and query live in the companion object, so every instance shares them and they outlive
 * view and fragment recreation. The interactor subscription lives in disposeBag from onCreate to
 * onDestroy, and controller subscriptions live in viewDisposeBag until onDestroyView.
 */
package fi.selbenix.maggio.library.news

import android.content.ComponentCallbacks2
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Toast
import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import androidx.core.view.updatePadding
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import fi.selbenix.common.CommonIntentLauncher
import fi.selbenix.common.appconfig.ColorGroup
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.ui.runIfInternet
import fi.selbenix.common.ui.tabbar.TabVisibility
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.model.TabGroupConfig
import fi.selbenix.maggio.library.model.TabGroupConfigProvider
import fi.selbenix.maggio.library.news.newslist.ViewModel
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.NavigationSource
import fi.selbenix.maggio.library.util.InsetsViewModel
import io.reactivex.disposables.CompositeDisposable
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/**
 * Also registers itself as component callbacks on the context in onAttach and unregisters in
 * onDetach, so the context's configuration changes reach the list controller too.
 */
public class SearchNewsFragment : Fragment(), TabVisibility, ComponentCallbacks2 {

    private val userProfile = Provider.static.userProfile
    private val remoteDataUpdateCoordinator = Provider.static.remoteDataUpdateCoordinator
    /**
     * Holds only the contentAvailable subscription, which must survive view recreation because the
     * interactor is made once per fragment.
     */
    private val disposeBag = CompositeDisposable()
    private val viewDisposeBag = CompositeDisposable()
    private val localeContext = Provider.static.localeContext
    private val insetsViewModel: InsetsViewModel by activityViewModels()

    /**
     * Stays null when no URL_SEARCH_TEMPLATE argument was given, and then submit and refresh do
     * nothing.
     */
    private var interactor: SearchNewsInteractor? = null

    /**
     * Set only in configureListController, which runs after layout, so results that arrive earlier
     * reach only currentFeed.
     */
    private var newsListViewController: News3000ListController? = null
    private var searchView: SearchView? = null
    private var tabGroupConfig: TabGroupConfig? = null
    private var tabGroupId: String? = null

    /**
     * Returns without making a controller when the fragment has no activity, the profile has no
     * news tab, or that tab has no feed config, and then every later list call is a no-op.
     */
    private fun configureListController(view: View) {
        val activity = activity ?: return
        val tabConfiguration = userProfile.tabConfigurations?.find { it.isNewsTab } ?: return
        val maybeNewsFeedConfig = tabConfiguration.newsFeedConfig
        val newsFeedConfig = maybeNewsFeedConfig ?: return
        // Falls back in order. With no searchFeedId and a tab group argument of "sports", the id
        // is "sports". The name and the literal "search" are used only when both are missing.
        val searchFeedId = tabGroupConfig?.searchFeedId
            ?: tabGroupId
            ?: tabGroupConfig?.name
            ?: "search"

        val controller = News3000ListController(
            activity,
            userProfile,
            newsFeedConfig,
            "search",
            searchFeedId,
            searchFeedId,
            view,
            view.findViewById(R.id.m_n3k_content_view),
            null,
            null,
            false,
            tabGroupConfig?.name,
            false,
            { article: NewsArticle ->
                newsListViewController?.viewModel =
                    ViewModel.newLoadingViewModel(!remoteDataUpdateCoordinator.isUpdating)
                // The list shows loading while the article opens, and the completion block resets
                // it to loaded with no feed. Loading is flagged true only when no remote data
                // update is running.
                Provider.newsArticleOpenerFactory.value?.newArticleOpener()?.openRemoteArticle(
                    article,
                    NavigationSource.SectionFront("search")
                ) {
                    newsListViewController?.viewModel = ViewModel.newLoadedViewModel(null)
                }
            },
            null,
            false,
            lifecycleScope
        )
        // Pull to refresh calls interactor.refresh only when there is internet, and otherwise
        // stops the spinner so it does not spin forever.
        controller.requestFeedRefreshObservable.subscribeBy {
            runIfInternet(
                context,
                run = { interactor?.refresh() },
                runElse = { newsListViewController?.cancelRefreshing() }
            )
        }.disposeIn(viewDisposeBag)

        // Assigned before the view model and feed are set, because the click and refresh lambdas
        // above read this field rather than the local.
        newsListViewController = controller
        controller.viewModel = ViewModel.newLoadedViewModel(null)
        // Restores the shared feed only while a query is remembered. After view recreation with
        // query "x" the old results reappear, and with an empty query the list stays empty.
        currentFeed?.let { feed ->
            if (currentQuery.isNotEmpty()) {
                controller.onFeedUpdated(feed)
            }
        }
        controller.viewDidAppear()
        // The background starts inactive even when a feed was just restored, and only a new
        // contentAvailable result sets the active color.
        setInactiveColor()
        // Links inside articles open in the external browser, and are dropped if the fragment has
        // no context.
        controller.externalUrlOpenObservable.subscribeBy { url ->
            context?.let { context ->
                CommonIntentLauncher.openUrlInExternalBrowser(url.toString(), context)
            }
        }.disposeIn(viewDisposeBag)
    }

    private fun configureSearchView(searchView: SearchView): SearchView {
        customizeSearchView(searchView)

        searchView.setOnQueryTextListener(
                object : SearchView.OnQueryTextListener {
                    // Non-empty text only updates currentQuery and returns false, so nothing is
                    // searched per keystroke and SearchView keeps its default handling.
                    override fun onQueryTextChange(newText: String): Boolean {
                        // Clearing the text empties the list and restores the inactive background.
                        // currentQuery is reset to empty.
                        if (newText.isEmpty()) {
                            currentQuery = ""
                            newsListViewController?.onFeedUpdated(NewsFeedParser.emptyFeed())
                            newsListViewController?.viewModel = ViewModel.newLoadedViewModel(null)
                            setInactiveColor()
                            newsListViewController?.scrollToTop()
                            return true
                        }
                        currentQuery = newText
                        return false
                    }

                    override fun onQueryTextSubmit(query: String): Boolean {
                        // While a remote data update runs, the loading view model gets false.
                        // Otherwise it gets true, the same rule as in the article click.
                        val isInitialLoad = remoteDataUpdateCoordinator.isUpdating
                        newsListViewController?.viewModel = ViewModel.newLoadingViewModel(!isInitialLoad)
                        interactor?.update(query)
                        // Dropping focus from the field after submit lets results be seen without
                        // the field holding input.
                        searchView.clearFocus()
                        // Stored so the query survives view recreation and feeds the restore check
                        // in configureListController.
                        currentQuery = query
                        return true
                    }
                }
        )

        return searchView
    }

    private fun customizeSearchView(searchView: SearchView) {
        searchView.isSubmitButtonEnabled = true
        searchView.queryHint = localeContext.getString(R.string.ui_news_search_hint)
    }

    /**
     * False when the argument is missing, and create writes it only when a value is passed.
     */
    private val showCloseButton: Boolean get() = arguments?.getBoolean(SHOW_CLOSE_BUTTON_KEY) == true

    /**
     * A null async provider leaves tabGroupConfig null, and then searchFeedId falls back to the
     * tab group argument.
     */
    private fun getTabGroupConfigProvider(): TabGroupConfigProvider? = Provider.async?.tabGroupConfigProvider

    /**
     * Active results use the theme default background, while the empty or idle state uses the
     * fixed library background below.
     */
    private fun setActiveColor() {
        newsListViewController?.setBackgroundColor(ColorGroup.defaultBackground.colorForCurrentTheme(context))
    }

    private fun setInactiveColor() {
        // Skipped when detached, since the color resource needs a context.
        val context = this.context ?: return
        newsListViewController?.setBackgroundColor(
            ContextCompat.getColor(context, R.color.m_library_background)
        )
    }

    private fun showEmptyResultsToast() {
        val message: String = localeContext.getString(R.string.ui_news_search_empty_result)
        val toast = Toast.makeText(activity, message, Toast.LENGTH_LONG)
        // Shown centered rather than at the default toast position.
        toast.setGravity(Gravity.CENTER, 0, 0)
        toast.show()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        context.registerComponentCallbacks(this)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        newsListViewController?.onConfigurationChanged(newConfig)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val tabGroupConfigProvider: TabGroupConfigProvider? = getTabGroupConfigProvider()
        // The same tab group argument serves as the key for the config lookup and as tabGroupId,
        // the fallback feed id.
        tabGroupConfig = tabGroupConfigProvider?.getGroupConfig(arguments?.getString(TAB_GROUP_NAME_KEY))
        tabGroupId = arguments?.getString(TAB_GROUP_NAME_KEY)

        val urlSearchTemplate = arguments?.getString(URL_SEARCH_TEMPLATE)
        if (urlSearchTemplate != null) {
            val newInteractor = SearchNewsInteractor(
                urlSearchTemplate,
                tabGroupConfig?.searchFeedId
            )
            // Each result replaces the view model and feed and scrolls to the top. If no
            // controller exists yet, only currentFeed keeps the result.
            newInteractor.contentAvailable.subscribeBy { searchResult ->
                val newFeed = searchResult.feed
                newsListViewController?.viewModel = ViewModel.newLoadedViewModel(newFeed)
                newsListViewController?.onFeedUpdated(newFeed)
                newsListViewController?.scrollToTop()
                // Only a feed whose items list exists and is empty counts as no results. A null
                // feed or null items takes the active branch without a toast.
                if (newFeed != null && newFeed.items != null && newFeed.items!!.isEmpty()) {
                    setInactiveColor()
                    showEmptyResultsToast()
                } else {
                    setActiveColor()
                }

                // Stored in the companion so a later view or instance can show it again.
                currentFeed = newFeed
            }.disposeIn(disposeBag)
            interactor = newInteractor
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.m_fragment_search_news, container, false)

        val searchView: SearchView? = root.findViewById(R.id.m_search_news_search_view)
        val closeButton: Button? = root.findViewById(R.id.m_search_close_button)
        val toolbar = root.findViewById<View>(R.id.m_search_toolbar)
        toolbar.setBackgroundColor(ColorGroup.defaultBackground.colorForCurrentTheme(context))
        root.setBackgroundColor(ColorGroup.defaultBackground.colorForCurrentTheme(context))

        // Puts back the remembered query without submitting it (false), so no new search starts.
        searchView?.setQuery(currentQuery, false)

        this.searchView = configureSearchView(searchView!!)
        closeButton?.visibility = if (showCloseButton) View.VISIBLE else View.GONE

        // Uses the typed getParcelable on API 33 and up and the deprecated one below it. A stored
        // value that is not a ColorGroup gives null.
        val toolbarTintColor: ColorGroup? = arguments?.let {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                it.getParcelable(TOOLBAR_TINT_COLOR_KEY, ColorGroup::class.java)
            } else {
                @Suppress("DEPRECATION")
                it.getParcelable<Parcelable>(TOOLBAR_TINT_COLOR_KEY) as? ColorGroup
            }
        }

        // Without a tint argument the close button uses the default foreground color.
        if (toolbarTintColor != null && closeButton != null) {
            closeButton.setTextColor(toolbarTintColor.colorForCurrentTheme(context))
        } else {
            closeButton?.setTextColor(ColorGroup.defaultForeground.colorForCurrentTheme(context))
        }

        closeButton?.setOnClickListener {
            // Closing pops the top fragment of the latest presenter, if one exists.
            Provider.fragmentPresenter.last { presenter -> presenter?.popFragment() }
        }

        closeButton?.text = localeContext.getString(R.string.ui_close_button)

        if (showCloseButton) {
            // Only the close-button variant pads the toolbar top by the insets, and collection
            // stops with the view lifecycle.
            insetsViewModel.insets.onEach { insets ->
                toolbar.updatePadding(
                    top = insets.top
                )
            }.launchIn(viewLifecycleOwner.lifecycleScope)
        }
        return root
    }

    override fun onDestroy() {
        // Runs after onDestroyView has nulled searchView, so here this call normally does nothing.
        // The controller is kept, and this tells it the screen is gone.
        searchView?.clearFocus()
        newsListViewController?.viewDidDisappear()
        // onDestroyView has already run by this point; this releases the interactor subscription.
        disposeBag.clear()
        super.onDestroy()
    }

    override fun onDestroyView() {
        searchView = null
        // Releases the list controller subscriptions; the interactor subscription from onCreate stays.
        viewDisposeBag.clear()
        super.onDestroyView()
    }

    override fun onDetach() {
        requireContext().unregisterComponentCallbacks(this)
        super.onDetach()
    }

    override fun onTabVisibilityChanged(isVisible: Boolean) {
        if (isVisible) {
            // Only when both the field and the remembered query are empty, setting iconified to
            // true then false collapses and re-expands the field, so it opens ready for typing.
            if (searchView?.query?.isEmpty() == true && currentQuery.isEmpty()) {
                searchView?.isIconified = true
                searchView?.isIconified = false
            }
        }
    }

    override fun onTrimMemory(level: Int) {
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // view has no width and height until it is laid out, hence post
        view.post {
            configureListController(view)
        }
    }

    /**
     * Argument keys plus search state shared by every instance of this fragment.
     */
    public companion object {
        private const val URL_SEARCH_TEMPLATE = "URL_SEARCH_TEMPLATE"
        private const val TAB_GROUP_NAME_KEY = "TAB_GROUP_NAME_KEY"
        private const val SHOW_CLOSE_BUTTON_KEY = "SHOW_CLOSE_BUTTON_KEY"
        private const val TOOLBAR_TINT_COLOR_KEY = "TOOLBAR_TINT_COLOR_KEY"

        private var currentFeed: NewsFeed? = null
        private var currentQuery: String = ""

        /**
         * Only optional values that are non-null go into the bundle, so absent ones read as false
         * or null later.
         */
        public fun create(
            urlSearchTemplate: String,
            tabGroupName: String,
            showCloseButton: Boolean? = null,
            toolBarTintColor: ColorGroup? = null
        ): SearchNewsFragment {
            val searchNewsFragment = SearchNewsFragment()
            val args = Bundle()
            args.putString(URL_SEARCH_TEMPLATE, urlSearchTemplate)
            args.putString(TAB_GROUP_NAME_KEY, tabGroupName)
            showCloseButton?.let { args.putBoolean(SHOW_CLOSE_BUTTON_KEY, showCloseButton) }
            toolBarTintColor?.let { args.putParcelable(TOOLBAR_TINT_COLOR_KEY, toolBarTintColor) }
            searchNewsFragment.arguments = args
            return searchNewsFragment
        }
    }
}
