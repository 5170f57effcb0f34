/*
 * Keeps the current user's entitlement token up to date by posting the stored token and any
 * purchased products to the entitlements endpoint and saving what comes back. The public refresh
 * methods all go through startNetworkUpdate, which checks whether a fetch may start and then
 * launches at most one fetch job at a time, tracked in currentEntitlementsRefresh.
 * fetchEntitlements turns each outcome into a Result. It then either stores the returned token and
 * analytics data or publishes a Failure. tokenGateway.token is both the request's credential and
 * where the new token is stored, and currentEntitlements is decoded from it on every read.
 */
package fi.selbenix.maggio.library.entitlements

import com.google.gson.Gson

import fi.selbenix.common.Log
import fi.selbenix.common.Optional
import fi.selbenix.common.coroutines.UrlAsyncFactory
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.common.rx.UrlDownloadRequest
import fi.selbenix.common.rx.onSuccessIfNotDisposed
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.common.utils.RichieErrorReporting
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.SingleEmitter
import io.reactivex.subjects.PublishSubject

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Provides entitlements of the current user.
 *
 * Fetches entitlements from the entitlements endpoint using the current token and purchased products,
 * and publishes an update whenever fetching new entitlements succeeds or fails.
 */
class EntitlementsProvider(
    private val endpoint: EntitlementsEndpoint,
    private val downloadFactory: UrlAsyncFactory,
    private val tokenGateway: TokenGateway,
    private val purchasedProductsGateway: PurchasedProductsGateway,
    private val gson: Gson,
    private val entitlementsAnalyticsDataStore: EntitlementsAnalyticsDataStore,
    private val allowNetworkUpdate: () -> Boolean,
    private val scope: CoroutineScope,
) {

    /**
     * The fetch in flight. It is non-null while the job runs and the job resets it to null when it
     * ends, so overlapping calls wait on it instead of starting another fetch.
     */
    private var currentEntitlementsRefresh: Job? = null

    private val analyticsDataPublisher: PublishSubject<Map<String, Any>> = PublishSubject.create()

    private val unauthorizedResponsePublisher: PublishSubject<Unit> = PublishSubject.create()

    private val entitlementsUpdatePublisher: PublishSubject<EntitlementsUpdate> = PublishSubject.create()

    /**
     * Emits only for Success updates. The token may be null, for example after clearEntitlements,
     * so it is wrapped in Optional because RxJava 2 streams cannot carry null items.
     */
    val jwtObservable: Observable<Optional<String>> = entitlementsUpdatePublisher
        .filter { it is EntitlementsUpdate.Success }
        .map { Optional((it as? EntitlementsUpdate.Success)?.jwt) }

    val analyticsDataObservable: Observable<Map<String, Any>> = analyticsDataPublisher

    val unauthorizedResponseObservable: Observable<Unit> = unauthorizedResponsePublisher

    val entitlementsUpdate: Observable<EntitlementsUpdate> = entitlementsUpdatePublisher

    val analyticsData: Map<*, *>?
        get() = entitlementsAnalyticsDataStore.analyticsData

    val jwt: String?
        get() = tokenGateway.token

    /**
     * Decoded again from the stored token on every read. It is an empty list when there is no
     * token.
     */
    val currentEntitlements: List<String>
        get() = jwt?.let {
            Jwt(it).entitlements
        } ?: listOf()

    /**
     * Starts fetching entitlements unless [allowNetworkUpdate] disallows it.
     * Returns whether a request was started.
     */
    fun refreshEntitlementsIgnoringExpiry(): Boolean {
        // Not forced, so allowNetworkUpdate can veto the fetch. The result is also false when
        // there are no credentials or a fetch is already running.
        return startNetworkUpdate(forced = false)
    }

    /**
     * Forced, so allowNetworkUpdate is bypassed. The Single succeeds once the fetch ends, or at
     * once when there is nothing to fetch. Fetch errors appear as Failure on entitlementsUpdate,
     * not as errors of the Single.
     */
    fun refreshEntitlementsIgnoringExpiryWithCallback(): Single<Unit> {
        return Single.create<Unit> { emitter ->
            startNetworkUpdate(forced = true, emitter)
        }
    }

    /**
     * Fetches the latest entitlements regardless of [allowNetworkUpdate] and suspends until the update has finished.
     */
    suspend fun forceRefreshEntitlements() {
        // The coroutine resumes only from onSuccess, which startNetworkUpdate calls when a fetch
        // finishes or when it is not needed.
        return suspendCoroutine { continuation ->
            Single.create<Unit> { emitter ->
                startNetworkUpdate(forced = true, emitter = emitter)
            }.subscribeBy(
                onSuccess = {
                    continuation.resume(Unit)
                },
            )
        }
    }

    /**
     * Returns true only when a new fetch job was launched. The emitter, if given, is completed on
     * every path that returns.
     */
    private fun startNetworkUpdate(forced: Boolean, emitter: SingleEmitter<Unit>? = null): Boolean {
        if (!forced && !allowNetworkUpdate()) {
            return false
        } else {
            val token = tokenGateway.token
            // Products count only when the list is non-empty and the endpoint uses POST. On a GET
            // endpoint without a token, the next check therefore treats the user as having no
            // credentials.
            val purchasedProducts =
                purchasedProductsGateway.purchasedProducts?.takeIf { !it.isEmpty() && endpoint.method == URLDownload.RequestMethod.POST }

            when {
                // With no token and no usable products, the stored token and analytics are wiped
                // and Success(null) is published, so the caller's Single still succeeds.
                token == null && purchasedProducts == null -> {
                    clearEntitlements()
                    emitter?.onSuccessIfNotDisposed(Unit)
                    return false
                }
                // A concurrent call starts nothing and returns false; its emitter succeeds once the
                // running fetch completes.
                currentEntitlementsRefresh != null -> {
                    currentEntitlementsRefresh?.invokeOnCompletion { emitter?.onSuccessIfNotDisposed(Unit) }
                    return false
                }
                else -> {
                }
            }
            // Failures inside fetchEntitlements become published updates, so the emitter completes
            // whatever the response was.
            currentEntitlementsRefresh = scope.launchWithOuterScope {
                fetchEntitlements(token, purchasedProducts)
                currentEntitlementsRefresh = null
                emitter?.onSuccessIfNotDisposed(Unit)
            }
            return true
        }
    }

    private suspend fun fetchEntitlements(
        token: String?,
        purchasedProducts: InAppPurchaseDescriptions?,
    ) {
        val requestHeaders = mutableMapOf<String, String>()
        requestHeaders["Content-Type"] = "application/json"

        if (token != null) {
            requestHeaders["Authorization"] = "Bearer $token"
        }

        // A body is sent only for POST with products. If jsonRepresentation returns null, the
        // request goes out without a body.
        val requestBytes: ByteArray? = if (
            purchasedProducts != null &&
            endpoint.method == URLDownload.RequestMethod.POST
        ) {
            purchasedProducts.jsonRepresentation()?.toByteArray(Charsets.UTF_8)
        } else {
            null
        }

        val request = UrlDownloadRequest(
            url = endpoint.url,
            method = endpoint.method,
            headers = requestHeaders,
            bytesToUpload = requestBytes,
        )

        // Listeners and callbacks must be notified regardless of the network condition, so an exception
        // thrown by the request is logged and delivered as a failure instead of being propagated.
        val response = try {
            downloadFactory.makeMemory(request)
        } catch (e: Throwable) {
            Log.warn(e)
            null
        }

        // A null response means the request threw. Only status 200 can succeed, and every other
        // status becomes a failure that carries an Exception.
        val result: Result<EntitlementsResponse?> = if (response == null) {
            Result.failure(Exception("Request failed with an exception"))
        } else {
            when (response.statusCode) {
                200 -> {
                    try {
                        // Gson returns null for an empty body. The result is then a success
                        // holding null, which clears the stored token and analytics.
                        Result.success(
                            gson.fromJson(
                                String(response.bytes, Charsets.UTF_8),
                                EntitlementsResponse::class.java,
                            ),
                        )
                    } catch (e: Exception) {
                        val bodyString = String(response.bytes, Charsets.UTF_8)
                        // The raw body and the exception details are reported before the parse
                        // error is turned into a failure.
                        RichieErrorReporting.sendErrorReport(
                            title = "Entitlements parsing failed",
                            description = "Extra info",
                            extraInfo = mapOf(
                                "Response body" to bodyString,
                                "Exception message" to e.message,
                                "Exception class" to e.javaClass.name,
                            ),
                        )
                        Result.failure(e)
                    }
                }
                401 -> {
                    // Subscribers are told to log out only when the richie-logout header contains
                    // "1". Otherwise the 401 is just a failure, and the stored token is kept.
                    if (response.responseHeader("richie-logout")?.contains("1") == true) {
                        unauthorizedResponsePublisher.onNext(Unit)
                    }
                    Result.failure(Exception("HTTP 401 received"))
                }
                413 -> {
                    // Reports the size of the uploaded body, or "0" when no body was sent.
                    val bodySize = request.bytesToUpload?.size?.toString() ?: "0"
                    RichieErrorReporting.sendErrorReport(
                        title = "Entitlements endpoint responded with 'HTTP 413 Payload Too Large'",
                        description = "Response",
                        extraInfo = mapOf(
                            "Body size" to bodySize,
                        ),
                    )
                    Result.failure(Exception("HTTP 413 received"))
                }
                else -> {
                    Result.failure(Exception("Non-200 response: ${response.statusCode}"))
                }
            }
        }

        if (result.isSuccess) {
            val entitlementsResponse: EntitlementsResponse? = result.getOrNull()
            // Analytics are stored before the token update, so that notifyListenersOfSuccess
            // republishes the new data.
            entitlementsAnalyticsDataStore.analyticsData = entitlementsResponse?.analyticsData
            updateTokenAndNotifyListeners(entitlementsResponse?.token)
        } else {
            val error = result.exceptionOrNull()
            // A failed Result always holds an exception here. Every failure above is built from an
            // Exception, so the cast also holds.
            Log.warn(error!!)
            notifyListenersOfError(error as Exception)
        }
    }

    private fun notifyListenersOfError(e: Exception) {
        entitlementsUpdatePublisher.onNext(EntitlementsUpdate.Failure(e))
    }

    /**
     * Success carries the token read back from tokenGateway, not the value passed in.
     */
    private fun notifyListenersOfSuccess() {
        entitlementsUpdatePublisher.onNext(EntitlementsUpdate.Success(tokenGateway.token))
        analyticsData?.let { analyticsData ->
            val stringKeyedAnalytics = analyticsData.filterKeys { it is String }.mapKeys { it.key as String }.filterValues { it != null }.mapValues { it.value!! }
            analyticsDataPublisher.onNext(stringKeyedAnalytics)
        }
    }

    private fun updateTokenAndNotifyListeners(token: String?) {
        tokenGateway.token = token
        notifyListenersOfSuccess()
    }

    /**
     * Publishes Success with a null token, so jwtObservable emits an empty Optional.
     */
    fun clearEntitlements() {
        entitlementsAnalyticsDataStore.analyticsData = null
        updateTokenAndNotifyListeners(null)
    }
}
