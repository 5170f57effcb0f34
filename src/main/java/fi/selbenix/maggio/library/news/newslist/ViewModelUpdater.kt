/*
 * Turns news feed provider callbacks into ViewModel snapshots for a weakly held listener.
 * Construction registers with the provider, asks it to fetch only if it has no content, then posts
 * an initial model from any cached feed. Later callbacks map a non-null feed to the loaded state
 * and null to the failed state, and once loaded the state never goes back. onDestroy unregisters
 * from the provider.
 */
package fi.selbenix.maggio.library.news.newslist

import fi.selbenix.maggio.library.news.NewsFeed
import fi.selbenix.maggio.library.news.NewsFeedProviderImpl
import fi.selbenix.maggio.library.news.newslist.ViewModelUpdater.ViewState.VIEW_STATE_CONTENT_LOADED
import fi.selbenix.maggio.library.news.newslist.ViewModelUpdater.ViewState.VIEW_STATE_INITIAL_LOADING
import fi.selbenix.maggio.library.news.newslist.ViewModelUpdater.ViewState.VIEW_STATE_LOADING_FAILED
import fi.selbenix.maggio.library.ui.RemoteDataUpdateCoordinator
import java.lang.ref.WeakReference

class ViewModelUpdater(
    private val newsFeedProvider: NewsFeedProviderImpl,
    listener: Listener,
    viewIsVisibleToTheUser: Boolean,
    private val remoteDataUpdateCoordinator: RemoteDataUpdateCoordinator,
) : NewsFeedProviderImpl.NewsFeedUpdateListener {
    fun interface Listener {
        fun onViewModelUpdate(viewModel: ViewModel)
    }

    enum class ViewState {
        VIEW_STATE_INITIAL_LOADING,
        VIEW_STATE_LOADING_FAILED,
        VIEW_STATE_CONTENT_LOADED,
    }

    /**
     * Held weakly so this updater does not keep the listener alive; once it is collected, updates
     * are silently dropped.
     */
    private val listener: WeakReference<Listener> = WeakReference(listener)
    private var viewState = VIEW_STATE_INITIAL_LOADING

    init {
        newsFeedProvider.addListener(this)
        newsFeedProvider.updateOnlyIfNoContent(viewIsVisibleToTheUser)
        postInitialViewModel()
    }

    private fun postInitialViewModel() {
        newsFeedProvider.feed?.let {
            postViewModelUpdate(VIEW_STATE_CONTENT_LOADED, it)
        } ?: postViewModelUpdate(VIEW_STATE_INITIAL_LOADING, null)
    }

    private fun postViewModelUpdate(viewState: ViewState, newsFeed: NewsFeed?) {
        if (this.viewState == VIEW_STATE_CONTENT_LOADED && viewState != VIEW_STATE_CONTENT_LOADED) {
            return // ignore update that would take the view from loaded to loading or error
        }
        val viewModel = when (viewState) {
            // The progress bar is hidden while remoteDataUpdateCoordinator reports isUpdating.
            VIEW_STATE_INITIAL_LOADING -> ViewModel.newLoadingViewModel(isProgressBarVisible = !remoteDataUpdateCoordinator.isUpdating)
            VIEW_STATE_LOADING_FAILED -> ViewModel.newLoadingFailedViewModel()
            VIEW_STATE_CONTENT_LOADED -> ViewModel.newLoadedViewModel(newsFeed)
        }
        this.viewState = viewState
        listener.get()?.onViewModelUpdate(viewModel)
    }

    fun onDestroy() {
        newsFeedProvider.removeListener(this)
    }

    /**
     * A null feed counts as a failed load, but after content has loaded the guard in
     * postViewModelUpdate makes it a no-op.
     */
    override fun onNewsFeedUpdated(url: String, feed: NewsFeed?) {
        feed?.let {
            postViewModelUpdate(VIEW_STATE_CONTENT_LOADED, it)
        } ?: postViewModelUpdate(VIEW_STATE_LOADING_FAILED, null)
    }
}
