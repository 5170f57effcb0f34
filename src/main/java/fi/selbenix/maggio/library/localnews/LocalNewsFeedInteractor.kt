/*
 * Builds a merged local news feed from the tab ids held by the id list manager and reports the
 * outcome to registered listeners. update() turns each id into a feed provider, finds the merge
 * function asset named by the tab group config in the current asset pack, wraps it in a merger
 * that loads the file's text from disk, and hands everything to a new LocalNewsFeedProvider. That
 * provider's result goes to listeners as an update or a failure. Listeners are held weakly in a
 * copy-on-write list.
 */
package fi.selbenix.maggio.library.localnews

import fi.selbenix.common.Helpers
import fi.selbenix.common.rx.error
import fi.selbenix.common.rx.success
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.assetpacks.AssetPack
import fi.selbenix.maggio.library.model.TabGroupConfig
import fi.selbenix.maggio.library.news.NewsFeed
import fi.selbenix.maggio.library.news.NewsFeedProviderFactory
import java.io.File
import java.lang.ref.WeakReference
import java.util.concurrent.CopyOnWriteArrayList

class LocalNewsFeedInteractor(private val tabGroupConfig: TabGroupConfig) {

    // region Interface

    interface LocalNewsFeedInteractorListener {
        fun onUpdateContent(feed: NewsFeed)
        fun onFailUpdatingContent(error: Exception)
    }

    // endregion

    // region Properties

    private var localNewsFeedProvider: LocalNewsFeedProvider? = null
    private val localNewsFeedIdListManager: LocalNewsFeedIdListManager = Provider.static.localNewsFeedIdListManager
    /**
     * Copy-on-write lets removeListener remove entries while forEach iterates. Collected
     * references stay in the list and are skipped when notifying.
     */
    private var listeners: MutableList<WeakReference<LocalNewsFeedInteractorListener>> = CopyOnWriteArrayList()

    /**
     * This is read on every access, so each update sees the asset pack that is current at that
     * moment.
     */
    private val assetPack: AssetPack?
        get() = Provider.static.assetPackProvider.assetPack

    /**
     * This is null whenever Provider.async is null, and then update builds no feed providers and
     * passes no transformer.
     */
    private val feedProviderFactory: NewsFeedProviderFactory?
        get() = Provider.async?.newsFeedProviderFactory

    // endregion

    // region Helpers

    private fun notifyListenersOnFailUpdatingContent(error: Exception) {
        listeners.forEach { listener ->
            listener.get()?.onFailUpdatingContent(error)
        }
    }

    private fun notifyListenersOnUpdateContent(feed: NewsFeed) {
        listeners.forEach { listener ->
            listener.get()?.onUpdateContent(feed)
        }
    }

    // endregion

    // region Interface Methods

    fun addListener(listener: LocalNewsFeedInteractorListener) {
        // Listeners are compared by identity against live references, so adding the same listener
        // twice keeps a single entry.
        if (listeners.any { it.get() === listener }) return
        listeners.add(WeakReference(listener))
    }

    fun removeListener(listener: LocalNewsFeedInteractorListener) {
        listeners.forEach {
            // Only the first match is removed; the return exits removeListener itself, because
            // forEach is inline.
            if (it.get() === listener) {
                listeners.remove(it)
                return
            }
        }
    }

    // endregion

    // region Public Methods

    fun update() {
        val ids = localNewsFeedIdListManager.ids

        if (ids.isEmpty()) {
            notifyListenersOnFailUpdatingContent(Exception("Empty ids"))
        } else {
            // Null results are dropped, so three ids with one unresolved give two providers, and
            // every id is dropped when the factory is null.
            val providers = ids.mapNotNull { id ->
                feedProviderFactory?.getNewsFeedProviderFromTabId(id)
            }.toList()
            val feedsDataProvider = FeedsDataProvider(providers)

            val feedsMergeFunctionAsset = tabGroupConfig.feedMergeFunctionAsset
            if (feedsMergeFunctionAsset == null) {
                notifyListenersOnFailUpdatingContent(Exception("Merge function is not available"))
            } else {
                val functionPath = assetPack?.getFilePath(feedsMergeFunctionAsset)
                // A missing asset name and a missing file path report the same message.
                if (functionPath == null) {
                    notifyListenersOnFailUpdatingContent(Exception("Merge function is not available"))
                } else {
                    // The file is read inside the lambda, not at this point.
                    val feedsMerger = LocalNewsFeedsMerger { Helpers.loadStringFromDisk(File(functionPath)) }

                    // Each update replaces the previously stored provider.
                    localNewsFeedProvider = LocalNewsFeedProvider(
                        localFeedId = tabGroupConfig.feedMergeFunctionFeedIdentifier,
                        feedsDataProvider = feedsDataProvider,
                        feedsMerger = feedsMerger,
                        feedTransformer = feedProviderFactory?.feedTransformer,
                    )

                    // Errors are wrapped in a new Exception that keeps the original as its cause.
                    localNewsFeedProvider?.update()?.success { feed ->
                        notifyListenersOnUpdateContent(feed)
                    }?.error { error ->
                        notifyListenersOnFailUpdatingContent(Exception(error))
                    }
                }
            }
        }
    }

    // endregion
}
