/*
 * Immutable snapshot of what the news list screen shows, built only through the companion
 * factories because the constructor is private. Each factory fixes a consistent set of flags:
 * loading and failed states hide the grid and carry no feed, while loaded and refreshing show the
 * grid with the given feed.
 */
package fi.selbenix.maggio.library.news.newslist

import fi.selbenix.maggio.library.news.NewsFeed

class ViewModel private constructor(
    val isProgressBarVisible: Boolean,
    val isLoadingFailedViewVisible: Boolean,
    val isGridViewVisible: Boolean,
    val isRefreshing: Boolean,
    val newsFeed: NewsFeed?,
) {
    companion object {
        /**
         * Only the progress bar flag is chosen by the caller; every other view is hidden.
         */
        fun newLoadingViewModel(isProgressBarVisible: Boolean) = ViewModel(
            isProgressBarVisible = isProgressBarVisible,
            isLoadingFailedViewVisible = false,
            isGridViewVisible = false,
            isRefreshing = false,
            newsFeed = null,
        )

        fun newLoadedViewModel(response: NewsFeed?) = ViewModel(
            isProgressBarVisible = false,
            isLoadingFailedViewVisible = false,
            isGridViewVisible = true,
            isRefreshing = false,
            newsFeed = response,
        )

        /**
         * Same as a loaded model except that isRefreshing is true.
         */
        fun newRefreshingViewModel(response: NewsFeed?) = ViewModel(
            isProgressBarVisible = false,
            isLoadingFailedViewVisible = false,
            isGridViewVisible = true,
            isRefreshing = true,
            newsFeed = response,
        )

        fun newLoadingFailedViewModel() = ViewModel(
            isProgressBarVisible = false,
            isLoadingFailedViewVisible = true,
            isGridViewVisible = false,
            isRefreshing = false,
            newsFeed = null,
        )
    }
}
