/*
 * Shows a tab group's local news as either an editor for picking local feeds or a news list built
 * from the picked feeds. onCreate looks up the tab group config from the fragment argument, starts
 * an article HTTP server and creates an interactor whose results arrive in onUpdateContent.
 * onCreateView builds the editor presenter over the content container, and onViewCreated posts
 * updateViews, which picks editor or list. The list controller is created lazily in showNews, and
 * its refresh requests call the interactor again. Editor visibility is kept in the companion
 * object, so every instance shares it.
 */
package fi.selbenix.maggio.library.localnews

import android.content.ComponentCallbacks2
import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope

import fi.selbenix.common.CommonIntentLauncher
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Log
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.maggio.library.NewsFeedsUpdatedNotifier
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.assetpacks.AssetPackProvider
import fi.selbenix.maggio.library.model.CurrentTabListHolder
import fi.selbenix.maggio.library.model.TabGroupConfig
import fi.selbenix.maggio.library.model.TabGroupConfigProvider
import fi.selbenix.maggio.library.news.News3000ListController
import fi.selbenix.maggio.library.news.NewsArticleHttpServer
import fi.selbenix.maggio.library.news.NewsFeed
import fi.selbenix.maggio.library.news.NewsFeedProviderFactory
import fi.selbenix.maggio.library.news.newslist.ViewModel
import fi.selbenix.maggio.library.paywall.AssetPackHtmlProvider
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.standalone.databinding.MLocalN3kContainerBinding
import fi.selbenix.maggio.library.ui.config.UiConfiguration
import fi.selbenix.maggio.library.util.InsetsViewModel
import fi.selbenix.maggio.library.util.LocaleContext
import io.reactivex.disposables.CompositeDisposable

import java.util.concurrent.Executors

import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

internal class LocalNews3000Fragment :
    Fragment(),
    LocalNewsEditorPresenter.Listener,
    View.OnClickListener,
    LocalNewsFeedInteractor.LocalNewsFeedInteractorListener,
    ComponentCallbacks2 {
    /**
     * Holds the list controller subscriptions; clear() disposes them but leaves the bag usable, so
     * showNews can add new ones after the view is rebuilt.
     */
    private val disposeBag = CompositeDisposable()
    private var rootView: View? = null
    private var container: FrameLayout? = null
    private var title: TextView? = null
    private var editButton: Button? = null

    /**
     * These getters read Provider.async on each access, so they are null until it is available,
     * and every caller uses a safe call.
     */
    private val newsFeedProviderFactory: NewsFeedProviderFactory?
        get() = Provider.async?.newsFeedProviderFactory

    private val newsFeedsUpdatedNotifier: NewsFeedsUpdatedNotifier?
        get() = Provider.async?.newsFeedsUpdatedNotifier

    private val tabGroupConfigProvider: TabGroupConfigProvider?
        get() = Provider.async?.tabGroupConfigProvider

    /**
     * Static dependencies are captured once, when the fragment is constructed.
     */
    private val localNewsFeedIdListManager: LocalNewsFeedIdListManager =
        Provider.static.localNewsFeedIdListManager

    private val localeContext: LocaleContext = Provider.static.localeContext

    private val userProfile: UserProfile = Provider.static.userProfile

    private val uiConfiguration: UiConfiguration = userProfile.uiConfiguration

    /**
     * Scoped to the activity, so the insets are shared with it and with other fragments.
     */
    private val insetsViewModel: InsetsViewModel by activityViewModels()

    private val assetPackHolder: AssetPackProvider = Provider.static.assetPackProvider
    private val assetPackHtmlProvider: AssetPackHtmlProvider = Provider.static.assetPackHtmlProvider

    private var tabGroupConfig: TabGroupConfig? = null
    private var localNewsEditorPresenter: LocalNewsEditorPresenter? = null
    private var localNewsListViewController: News3000ListController? = null
    private var httpServer: NewsArticleHttpServer? = null
    private var tabGroupId: String? = null
    private var interactor: LocalNewsFeedInteractor? = null

    private fun disableEditButton() {
        editButton?.isEnabled = false
        editButton?.setTextColor(Color.LTGRAY)
    }

    private fun enableEditButton() {
        editButton?.let { editButton ->
            editButton.isEnabled = true

            // The accent is applied only when one is configured; otherwise the button keeps its
            // current text color, which may still be the gray set by disableEditButton.
            uiConfiguration
                .colorsConfiguration
                .colorAccent
                ?.colorForCurrentTheme(editButton.context)
                ?.let { editButton.setTextColor(it) }
        }
    }

    /**
     * Disposes whatever the presenter currently shows, so updateViews can choose a screen from
     * scratch.
     */
    private fun removeEditor() {
        localNewsEditorPresenter?.dispose()
    }

    private fun showEditor() {
        disableEditButton()
        // Setting the shared flag makes any later updateViews keep the editor open until
        // onCloseButtonClicked clears it.
        isEditorVisible = true
        localNewsEditorPresenter?.openEditorAt(
            if (localNewsFeedIdListManager.ids.isEmpty()) {
                Screen.EMPTY_IDS_LIST
            } else {
                Screen.EDITOR
            },
        )
    }

    private fun showNews() {
        enableEditButton()

        // The list is built once per view; the button has already been re-enabled, so returning
        // here still leaves the toolbar usable.
        if (localNewsListViewController != null) {
            return
        }

        val activity = activity ?: return
        val ids = localNewsFeedIdListManager.ids
        // The first tab configuration matching one of the selected local feed ids drives the list
        val configuration = userProfile.tabConfigurations?.firstOrNull { it.identifier in ids } ?: return
        val newsFeedConfig = configuration.newsFeedConfig ?: return
        val rootView = rootView ?: return
        val tabGroupId = tabGroupId
        val localeTag = tabGroupConfig?.name

        // Without a tab group id, the controller is keyed as "local".
        val vc =
            News3000ListController(
                activity,
                userProfile,
                newsFeedConfig,
                tabGroupId ?: "local",
                tabGroupId,
                "id = \"" + (tabGroupId ?: "local"),
                rootView,
                rootView.findViewById(R.id.m_n3k_content_view),
                null,
                null,
                false,
                localeTag,
                false,
                null,
                null,
                false,
                lifecycleScope,
            )

        // A refresh request from the list reruns the interactor, and the new feed comes back
        // through onUpdateContent.
        vc.requestFeedRefreshObservable.subscribeBy { interactor?.update() }.disposeIn(disposeBag)

        localNewsListViewController = vc
        // Shows a refreshing state until the first feed arrives from the update below.
        vc.viewModel = ViewModel.newRefreshingViewModel(null)

        vc.viewDidAppear()
        interactor?.update()
        vc.externalUrlOpenObservable.subscribeBy { url ->
            context?.let { CommonIntentLauncher.openUrlInExternalBrowser(url.toString(), it) }
        }.disposeIn(disposeBag)
    }

    /**
     * The editor flag wins, then an empty id list also forces the editor. Example: closing the
     * editor with a changed selection and two ids picked leads to showNews, then a fresh update, a
     * refreshing model and a scroll to the top.
     */
    private fun updateViews(contentChanged: Boolean = false) {
        removeEditor()
        when {
            isEditorVisible -> showEditor()
            localNewsFeedIdListManager.ids.isEmpty() -> showEditor()
            else -> showNews()
        }

        if (contentChanged) {
            interactor?.update()
            localNewsListViewController?.viewModel = ViewModel.newRefreshingViewModel(null)
            localNewsListViewController?.scrollToTop()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Registers with the context so that onConfigurationChanged and onTrimMemory are
        // delivered; onDetach unregisters.
        context.registerComponentCallbacks(this)
    }

    /**
     * The edit button is the only view that uses this fragment as its click listener.
     */
    override fun onClick(view: View?) {
        showEditor()
    }

    /**
     * Called by the editor presenter; the flag is cleared first so that updateViews can fall
     * through to the list.
     */
    override fun onCloseButtonClicked(selectionDidChange: Boolean) {
        isEditorVisible = false
        updateViews(contentChanged = selectionDidChange)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Forwarded only when a list exists.
        localNewsListViewController?.onConfigurationChanged(newConfig)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Resolves to null if the async provider is not ready or the name is unknown; then no
        // interactor and no editor presenter are created.
        tabGroupConfig = this.tabGroupConfigProvider?.getGroupConfig(arguments?.getString(TAB_GROUP_NAME_KEY))
        // The assets directory is read through a lambda on each use. The server runs from onCreate
        // to onDestroy, so it outlives view recreation.
        this.httpServer = NewsArticleHttpServer(
            { with(assetPackHolder) { assetPack?.assetsDir } },
            newsFeedProviderFactory?.mraidFileProvider ?: { null },
            Executors.newSingleThreadScheduledExecutor(),
            ExecutorPool.cpuExecutor,
        )
        httpServer?.start()

        tabGroupConfig?.let {
            interactor = LocalNewsFeedInteractor(it)
            interactor?.let { interactor ->
                interactor.addListener(this)
            }
        }
        tabGroupId = arguments?.getString(TAB_GROUP_NAME_KEY)

        // App-wide feed update notices rerun the interactor for as long as the fragment's
        // lifecycle scope lasts.
        newsFeedsUpdatedNotifier?.newsFeedsUpdated?.onEach {
            interactor?.update()
        }?.launchIn(lifecycleScope)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        val binding = MLocalN3kContainerBinding.inflate(inflater, container, false)

        this.container = binding.mLocalNewsContent
        editButton = binding.localNewsToolbar.mLocalNewsEditButton
        title = binding.localNewsToolbar.mLocalNewsTitle
        editButton?.text = localeContext.getString(R.string.ui_local_news_edit_button)
        title?.text = tabGroupConfig?.name ?: ""
        editButton?.setOnClickListener(this)

        // The presenter is rebuilt for each new view, because it draws into this view's container.
        tabGroupConfig?.let {
            localNewsEditorPresenter = LocalNewsEditorPresenter(
                it,
                httpServer!!,
                this.container!!,
                assetPackHtmlProvider,
            )
        } ?: Log.error("Tab group config not set")

        localNewsEditorPresenter?.setListener(this)

        rootView = binding.root

        // Keeps the toolbar's top margin equal to the activity's top inset; collection stops with
        // the view lifecycle.
        insetsViewModel
            .insets.onEach { insets ->
                binding.localNewsToolbar.root.layoutParams = (binding.localNewsToolbar.root.layoutParams as ViewGroup.MarginLayoutParams).apply {
                    topMargin = insets.top
                }
            }.launchIn(viewLifecycleOwner.lifecycleScope)

        return binding.root
    }

    override fun onDestroy() {
        super.onDestroy()
        // The server and the subscriptions end with the fragment, not with its view.
        httpServer?.stop()
        disposeBag.clear()
    }

    override fun onDestroyView() {
        // Pairs with viewDidAppear in showNews. Nulling the controller lets showNews build a new
        // one for the next view.
        localNewsListViewController?.viewDidDisappear() ?: Log.warn("missed n3k viewDidDisappear event - local")
        localNewsListViewController = null
        disposeBag.clear()
        container = null
        editButton = null
        title = null
        super.onDestroyView()
    }

    override fun onDetach() {
        // Pairs with the registration in onAttach.
        requireContext().unregisterComponentCallbacks(this)
        super.onDetach()
    }

    override fun onFailUpdatingContent(error: Exception) {}

    override fun onTrimMemory(level: Int) {}

    override fun onUpdateContent(feed: NewsFeed) {
        tabGroupId?.let { tabGroupId ->
            val ids = localNewsFeedIdListManager.ids
            // The result keeps the profile's order, not the ids' order: ids {b, a} with
            // configurations [a, b, c] give [a, b].
            val tabsConfiguration = userProfile.tabConfigurations?.filter { it.identifier in ids }.orEmpty()
            // Publishes the selected tabs under this tab group before the feed is shown.
            CurrentTabListHolder.tabsConfiguration[tabGroupId] = tabsConfiguration.toTypedArray()
        }

        // Hands the feed to the list on the main thread, whatever thread the interactor calls back
        // on.
        activity?.runOnUiThread {
            localNewsListViewController?.onFeedUpdated(feed)
        }
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?,
    ) {
        super.onViewCreated(view, savedInstanceState)

        // Deferred to a posted message, so the first updateViews runs after onViewCreated has
        // returned.
        view.post { updateViews() }
    }

    companion object {
        private const val TAB_GROUP_NAME_KEY = "TAB_GROUP_NAME_KEY"

        /**
         * A static flag, shared by all instances and kept across fragment recreation for the life
         * of the process.
         */
        private var isEditorVisible: Boolean = false

        /**
         * The name goes into the arguments so that onCreate can read it, including when the system
         * recreates the fragment.
         */
        fun create(tabGroupName: String) =
            LocalNews3000Fragment().apply {
                arguments =
                    Bundle().apply {
                        putString(TAB_GROUP_NAME_KEY, tabGroupName)
                    }
            }
    }
}
