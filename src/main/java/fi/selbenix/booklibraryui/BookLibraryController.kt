package fi.selbenix.booklibraryui

import android.app.Activity
import android.content.Context
import fi.selbenix.ads.AdManager
import fi.selbenix.booklibraryui.analytics.BooksAnalyticsEventListener
import fi.selbenix.booklibraryui.binding.DataBindingValueProvider
import fi.selbenix.booklibraryui.library.EditionsBooksContext
import fi.selbenix.common.Log
import fi.selbenix.common.Scopes
import fi.selbenix.common.UpdatableUiTokenProvider
import fi.selbenix.common.appconfig.AppconfigDownload
import fi.selbenix.common.appconfig.AppconfigStore
import fi.selbenix.common.appconfig.BooksConfig
import fi.selbenix.common.appconfig.SdkConfigSerializer
import fi.selbenix.common.appconfig.UrlProvider
import fi.selbenix.common.coroutines.UrlAsyncFactory
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.common.interfaces.AppdataNetworking
import fi.selbenix.common.networking.NetworkStateProvider
import fi.selbenix.common.rx.UrlDownloadRequest
import fi.selbenix.common.shared.TokenProvider
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import java.net.URL
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import org.json.JSONArray
import org.json.JSONObject

/**
 * The book library: reads the books configuration of the app ([BooksConfig], at the root of the
 * appconfig or under "books_config"), loads the compositions it names (and [extraCompositions]),
 * the metadata of their books and, with a token from the [TokenProvider], the files each book
 * gives access to. The result is published in [library].
 */
class BookLibraryController(
    context: Context,
    appConfigId: String,
    val adManager: AdManager,
    tokenProvider: TokenProvider,
    val editionsBooksContext: EditionsBooksContext?,
    private val extraCompositions: Collection<String>,
    val bookOpening: BookOpening?,
    val categoryListIconProvider: CategoryListIconProvider?,
    val bindingOverrideAdapterFactory: BindingOverrideAdapterFactory?,
    fontProvider: DataBindingValueProvider.Fonts?,
    colorProvider: DataBindingValueProvider.Colors?,
    appdataNetworking: AppdataNetworking,
    val analyticsListener: BooksAnalyticsEventListener?,
) {
    data class Composition(val id: String, val title: String?, val bookIds: List<String>)

    /** [files] is null when the user has no access to the book (or no token was to be had). */
    data class Book(val id: String, val title: String?, val authors: List<String>, val files: List<URL>?)

    data class Library(val compositions: List<Composition>, val books: List<Book>)

    private val tokenProvider = UpdatableUiTokenProvider(tokenProvider)
    private val downloads = UrlAsyncFactory(appdataNetworking)
    private val preferences = context.getSharedPreferences("richie-books-appconfig", Context.MODE_PRIVATE)
    private val appconfigStore = AppconfigStore(SdkConfigSerializer(BooksConfig.serializer(), "books_config"), preferences)
    private val appconfigDownload = AppconfigDownload(
        UrlProvider.appConfigUrl(context, appConfigId), appdataNetworking, appdataNetworking,
        appconfigStore, preferences, NetworkStateProvider(context),
    )
    private val librarySubject = BehaviorSubject.create<Library>()
    private var loadJob: Job? = null

    /** The fonts and colours the library's views bind to. */
    val dataBindingValues = DataBindingValueProvider(fontProvider, colorProvider)

    /** Audio playback; nothing in this app starts any, so it stays idle. */
    val audioPlayerGateway = AudioPlayerGateway()

    /** The last loaded library; emits again on every reload. */
    val library: Observable<Library> = librarySubject

    /** Loads the library; later calls do nothing while it is started. */
    fun start() {
        if (loadJob == null) reload()
    }

    /** Later requests use [tokenProvider]; a started library is loaded again with it. */
    fun updateTokenProvider(tokenProvider: TokenProvider) {
        this.tokenProvider.tokenProvider = tokenProvider
        if (loadJob != null) reload()
    }

    /** Reads the fonts and colours from the host's providers again. */
    fun updateColorsAndFonts() = dataBindingValues.clear()

    /** The library opens no screens of its own in this app, so a back press is never used here. */
    fun handleBackPressed(): Boolean = false

    /** The library keeps no views of an activity, so there is nothing to let go of. */
    fun onDestroyView(activity: Activity) {
        Log.debug { "Books views of ${activity.javaClass.simpleName} destroyed" }
    }

    private fun reload() {
        loadJob?.cancel()
        loadJob = launchWithOuterScope(Scopes.main) {
            try {
                load()?.let { librarySubject.onNext(it) }
            } catch (e: Exception) {
                // A reload cancels the load before it.
                if (e !is CancellationException) Log.warn(e)
            }
        }
    }

    private suspend fun load(): Library? {
        suspendCoroutine { continuation -> appconfigDownload.download { continuation.resume(it) } }
        val config = appconfigStore.getAppconfig() ?: return null.also { Log.warn { "No books configuration" } }
        val compositionPrefix = config.compositionPrefixUrl ?: config.bookPrefixUrl
        val compositions = (config.appContentCompositions + extraCompositions).distinct().mapNotNull { id ->
            getJson(child(compositionPrefix, id), null)?.let {
                Composition(id, it.optString("title").ifEmpty { null }, it.optJSONArray("books").strings())
            }
        }
        // Without a token only free books open; a new token provider loads the library again.
        val token = if (tokenProvider.hasToken) token(TokenProvider.RequestReason.NoToken()) else null
        val books = compositions.flatMap { it.bookIds }.distinct().mapNotNull { id ->
            val json = getJson(child(config.bookPrefixUrl, id), null) ?: return@mapNotNull null
            val files = config.bookAccessPrefixUrl?.let { access(child(it, id), token) }
            Book(id, json.optString("title").ifEmpty { null }, json.optJSONArray("authors").strings(), files)
        }
        return Library(compositions, books)
    }

    /** The files of the book whose access is at [url]; null when refused (401/403) or failed. */
    private suspend fun access(url: URL, token: String?): List<URL>? =
        getJson(url, token)?.let { json -> json.optJSONArray("files").strings().map { URL(url, it) } }

    private suspend fun token(reason: TokenProvider.RequestReason): String? = suspendCoroutine { continuation ->
        tokenProvider.token(reason, TokenProvider.TokenRequestTrigger.BOOK_DOWNLOAD) { continuation.resume(it) }
    }

    /** The JSON answer of [url], null for a status other than 2xx. */
    private suspend fun getJson(url: URL, token: String?): JSONObject? {
        val headers = token?.let { mapOf("Authorization" to "Bearer $it") }
        val response = downloads.makeMemory(UrlDownloadRequest(url, headers = headers))
        if (response.statusCode / 100 != 2) {
            Log.warn { "Books request $url answered ${response.statusCode}" }
            return null
        }
        return JSONObject(String(response.bytes, Charsets.UTF_8))
    }

    private fun child(prefix: URL, id: String) = URL(prefix.toString().trimEnd('/') + "/" + id)

    private fun JSONArray?.strings(): List<String> = this?.let { array -> (0 until array.length()).map { array.getString(it) } }.orEmpty()
}
