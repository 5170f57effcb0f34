package fi.selbenix

import android.annotation.SuppressLint
import android.content.Context
import fi.selbenix.ads.AdManager
import fi.selbenix.booklibraryui.BindingOverrideAdapterFactory
import fi.selbenix.booklibraryui.BookLibraryController
import fi.selbenix.booklibraryui.BookOpening
import fi.selbenix.booklibraryui.CategoryListIconProvider
import fi.selbenix.booklibraryui.analytics.BooksAnalyticsEventListener
import fi.selbenix.booklibraryui.binding.DataBindingValueProvider
import fi.selbenix.common.Log
import fi.selbenix.common.Scopes
import fi.selbenix.common.StorageOption
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.editions.AnalyticsListener
import fi.selbenix.editions.Editions
import fi.selbenix.editions.EditionsConfiguration
import fi.selbenix.editions.reader.bookmarks.BookmarksGateway

/**
 * Object for interacting with Richie.
 *
 * Start by calling [start], and then ask for [books], [editions] or [ads].
 */
object Richie {

    /**
     * The factory is held in a static field and receives the Android context, which this lint
     * suppression covers.
     */
    @SuppressLint("StaticFieldLeak")
    private var factory: SdkFactory? = null

    /**
     * Initialize the SDK.
     *
     * @param applicationIdentifier Identifier of the application.
     * @param context The Android context.
     * @param storageLocation Storage option passed to the SDK. Defaults to [StorageOption.INTERNAL]
     */
    fun start(
        applicationIdentifier: String,
        context: Context,
        storageLocation: StorageOption = StorageOption.INTERNAL,
    ) {
        // Only the first start takes effect. Later calls keep the existing factory, and their
        // identifier, context and storage option are ignored.
        if (factory != null) {
            Log.warn { "The factory has already been started." }
            return
        }

        factory = SdkFactory(
            applicationIdentifier = applicationIdentifier,
            context = context,
            storageLocation = storageLocation,
        )
    }

    /**
     * Request [AdManager] instance.
     *
     * @param completion Completion to call with the result. If SDK is not [start]ed, or there's an error, null is passed to the completion.
     */
    fun ads(completion: (AdManager?) -> Unit) {
        // Copied into a local val so the null check smart-casts and the launched coroutine works
        // with the factory read here, not with a later read of the property.
        val factory = this.factory
        // Without start, the completion runs synchronously before this function returns. On the
        // normal path it runs from the launched coroutine instead, so callers must handle both.
        if (factory == null) {
            Log.error { "Call 'start' before calling any other methods." }
            completion(null)
            return
        }

        launchWithOuterScope(Scopes.main) {
            val manager = try {
                factory.adManager()
            } catch (e: Throwable) {
                Log.warn(e)
                null
            }
            completion(manager)
        }
    }

    /**
     * Request [Editions] instance.
     *
     * @param completion Completion to call with the result. If SDK is not [start]ed, or there's an error, null is passed to the completion.
     */
    fun editions(
        tokenProvider: TokenProvider,
        analyticsListener: AnalyticsListener? = null,
        configuration: EditionsConfiguration = EditionsConfiguration(),
        bookmarksGateway: BookmarksGateway? = null,
        completion: (Editions?) -> Unit,
    ) {
        val factory = this.factory
        if (factory == null) {
            Log.error { "Call 'start' before calling any other methods." }
            completion(null)
            return
        }

        // The completion is called with the result from inside this coroutine launched on
        // Scopes.main.
        launchWithOuterScope(Scopes.main) {
            val controller = try {
                factory.editions(tokenProvider, analyticsListener, configuration, bookmarksGateway)
            } catch (e: Throwable) {
                Log.warn(e)
                null
            }
            completion(controller)
        }
    }

    /**
     * Request [Editions] instance.
     *
     * @param tokenProvider [TokenProvider] instance.
     * @param analyticsListener [AnalyticsListener] to receive analytics events.
     * @param configuration Configuration for the reader.
     * @param bookmarksGateway Bookmarks handler provided by the host application.
     * @return [Editions] instance
     * @throws IllegalStateException If [start] has not been called
     */
    suspend fun editions(
        tokenProvider: TokenProvider,
        analyticsListener: AnalyticsListener? = null,
        configuration: EditionsConfiguration = EditionsConfiguration(),
        bookmarksGateway: BookmarksGateway? = null,
    ): Editions {
        // Unlike the callback variant, this throws when start was not called, and exceptions from
        // the factory propagate to the caller.
        return factory?.editions(
            tokenProvider = tokenProvider,
            analyticsListener = analyticsListener,
            configuration = configuration,
            bookmarksGateway = bookmarksGateway,
        ) ?: throw IllegalStateException("Call 'start' before calling any other methods.")
    }

    /**
     * Request [AdManager] instance.
     *
     * @return [AdManager] instance
     * @throws IllegalStateException If [start] has not been called
     */
    suspend fun ads(): AdManager {
        // This throws if start was not called. Factory exceptions propagate to the caller instead
        // of being turned into null.
        return factory?.adManager() ?: throw IllegalStateException("Call 'start' before calling any other methods.")
    }

    /**
     * Request [BookLibraryController] instance.
     *
     * @param tokenProvider [TokenProvider] instance.
     * @param analyticsListener [AnalyticsListener] to receive analytics events
     * @param configuration Configuration for the reader
     * @param bookOpening An interface that can be used to open books
     * @param categoryListIconProvider The object that provides section list icons
     * @param bindingOverrideAdapterFactory Factory to override UI components based on data binding IDs
     * @param analyticsEventListener An additional listener for book analytics events.
     * @return [BookLibraryController] instance
     * @throws IllegalStateException If [start] has not been called
     */
    suspend fun books(
        tokenProvider: TokenProvider,
        analyticsListener: AnalyticsListener? = null,
        configuration: EditionsConfiguration = EditionsConfiguration(),
        bookOpening: BookOpening? = null,
        categoryListIconProvider: CategoryListIconProvider? = null,
        bindingOverrideAdapterFactory: BindingOverrideAdapterFactory? = null,
        fontProvider: DataBindingValueProvider.Fonts? = null,
        colorProvider: DataBindingValueProvider.Colors? = null,
        analyticsEventListener: BooksAnalyticsEventListener? = null,
        extraCompositions: Collection<String> = emptyList(),
    ): BookLibraryController {
        // Exceptions from the factory propagate to the caller.
        return factory?.books(
            tokenProvider = tokenProvider,
            analyticsListener = analyticsListener,
            configuration = configuration,
            bookOpening = bookOpening,
            categoryListIconProvider = categoryListIconProvider,
            bindingOverrideAdapterFactory = bindingOverrideAdapterFactory,
            fontProvider = fontProvider,
            colorProvider = colorProvider,
            analyticsEventListener = analyticsEventListener,
            extraCompositions = extraCompositions,
        ) ?: throw IllegalStateException("Call 'start' before calling any other methods.")
    }

    /**
     * Request [BookLibraryController] instance.
     *
     * @param tokenProvider [TokenProvider] instance.
     * @param analyticsListener [AnalyticsListener] to receive analytics events
     * @param configuration Configuration for the reader
     * @param bookOpening An interface that can be used to open books
     * @param categoryListIconProvider The object that provides section list icons
     * @param bindingOverrideAdapterFactory Factory to override UI components based on data binding IDs
     * @param completion Completion to call with the result. If SDK is not [start]ed, or there's an error, null is passed to the completion.
     */
    fun books(
        tokenProvider: TokenProvider,
        analyticsListener: AnalyticsListener? = null,
        configuration: EditionsConfiguration = EditionsConfiguration(),
        bookOpening: BookOpening? = null,
        categoryListIconProvider: CategoryListIconProvider? = null,
        bindingOverrideAdapterFactory: BindingOverrideAdapterFactory? = null,
        fontProvider: DataBindingValueProvider.Fonts? = null,
        colorProvider: DataBindingValueProvider.Colors? = null,
        extraCompositions: Collection<String> = emptyList(),
        completion: (BookLibraryController?) -> Unit,
    ) {
        val factory = this.factory
        // Without start, the completion receives null synchronously, before this function returns.
        if (factory == null) {
            Log.error { "Call 'start' before calling any other methods." }
            completion(null)
            return
        }

        launchWithOuterScope(Scopes.main) {
            val controller = try {
                // This callback variant takes no analytics event listener, so none is passed to
                // the factory here.
                factory.books(
                    tokenProvider = tokenProvider,
                    analyticsListener = analyticsListener,
                    configuration = configuration,
                    bookOpening = bookOpening,
                    categoryListIconProvider = categoryListIconProvider,
                    bindingOverrideAdapterFactory = bindingOverrideAdapterFactory,
                    fontProvider = fontProvider,
                    colorProvider = colorProvider,
                    extraCompositions = extraCompositions,
                )
            } catch (e: Throwable) {
                Log.warn(e)
                null
            }
            completion(controller)
        }
    }
}
