/*
 * Acts as a process-wide registry where other code publishes shared services and later obtains
 * them. Fixed services sit in single-value wrappers, Activity-bound ones in lifecycle wrappers,
 * and the AsyncProvider is mirrored into asyncWrapper whenever async is assigned. asyncSingle and
 * asyncOptionalSingle build on that wrapper, running a caller block against the AsyncProvider it
 * delivers.
 */
package fi.selbenix.maggio.library

import android.content.Context
import androidx.core.view.WindowInsetsCompat
import fi.selbenix.ads.AdManager
import fi.selbenix.booklibraryui.BookLibraryController
import fi.selbenix.common.Optional
import fi.selbenix.common.promise.ProviderActivityLifecycleCurrentValueWrapper
import fi.selbenix.common.promise.ProviderCurrentValueWrapper
import fi.selbenix.common.promise.ProviderSingleOptionalWrapper
import fi.selbenix.common.promise.ProviderSingleWrapper
import fi.selbenix.common.promise.nonNullSingle
import fi.selbenix.maggio.library.billing.operations.IapRestorer
import fi.selbenix.maggio.library.editions.EditionsStandalone
import fi.selbenix.maggio.library.news.NewsArticleOpenerFactory
import fi.selbenix.maggio.library.news.cache.NewsCache
import fi.selbenix.maggio.library.paywall.PurchaseFlowViewPresenterFactory
import fi.selbenix.maggio.library.ui.FragmentPresenter
import fi.selbenix.maggio.library.ui.LibraryViewController
import fi.selbenix.maggio.library.ui.NavigationCoordinator
import fi.selbenix.maggio.library.util.IUniversalLinkOpener
import fi.selbenix.maggio.library.util.PicassoProvider
import io.reactivex.Single
import kotlinx.coroutines.CoroutineScope
import org.chromium.net.CronetEngine

object Provider {
    /**
     * Assigning null is forwarded to asyncWrapper as an empty Optional rather than a raw null.
     */
    var async: AsyncProvider? = null
        set(value) {
            // The backing field is written before the wrapper update, so anything reacting to the
            // update and reading async sees the new value.
            field = value
            asyncWrapper.update(Optional(value))
        }

    /**
     * Must be assigned before its first read, since reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var static: StaticProvider

    val adManager = ProviderSingleWrapper<AdManager>()
    val editionsStandalone = ProviderSingleOptionalWrapper<EditionsStandalone>()
    val bookLibraryController = ProviderSingleOptionalWrapper<BookLibraryController>()
    val sharedCronetEngine = ProviderSingleWrapper<CronetEngine>()
    val picasso = ProviderSingleWrapper<PicassoProvider>()
    val newsCache = ProviderSingleOptionalWrapper<NewsCache>()

    /**
     * Objects that live as long as the current Activity does
     */
    val activityScope = ProviderActivityLifecycleCurrentValueWrapper<CoroutineScope>()
    val newsArticleOpenerFactory = ProviderActivityLifecycleCurrentValueWrapper<NewsArticleOpenerFactory>()
    val universalLinkOpener = ProviderActivityLifecycleCurrentValueWrapper<IUniversalLinkOpener>()
    val fragmentPresenter = ProviderActivityLifecycleCurrentValueWrapper<FragmentPresenter>()
    val purchaseFlowViewPresenterFactory = ProviderActivityLifecycleCurrentValueWrapper<PurchaseFlowViewPresenterFactory>()
    val libraryViewController = ProviderActivityLifecycleCurrentValueWrapper<LibraryViewController>()
    val navigationCoordinator = ProviderActivityLifecycleCurrentValueWrapper<NavigationCoordinator>()
    val uiContext = ProviderActivityLifecycleCurrentValueWrapper<Context>()
    val iapRestorer = ProviderActivityLifecycleCurrentValueWrapper<IapRestorer>()
    val windowInsets = ProviderActivityLifecycleCurrentValueWrapper<WindowInsetsCompat>()

    val asyncWrapper = ProviderCurrentValueWrapper<Optional<AsyncProvider>>()
    /**
     * Wraps the block's possibly null result in Optional, since an RxJava Single cannot emit null;
     * the block runs inside map each time the Single delivers an AsyncProvider.
     */
    fun <T: Any> asyncOptionalSingle(block: AsyncProvider.() -> T?): Single<Optional<T>> =
        asyncWrapper.nonNullSingle().map { asyncProvider ->
            Optional(asyncProvider.block())
        }

    /**
     * Same as asyncOptionalSingle, but the block must return a non-null value, which is emitted
     * directly.
     */
    fun <T : Any> asyncSingle(block: AsyncProvider.() -> T): Single<T> =
        asyncWrapper.nonNullSingle().map { asyncProvider ->
            asyncProvider.block()
        }
}
