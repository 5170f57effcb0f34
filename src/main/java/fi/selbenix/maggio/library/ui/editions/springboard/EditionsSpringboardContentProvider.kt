/*
 * Publishes springboard content. Each time the standalone editions signal an update, it loads the
 * first edition for every product tag and, when an editorial config is present, the editions of
 * that config's products. It then emits both together on a shared flow. A new update cancels the
 * previous load. Callback-based paginators are bridged into suspend functions through
 * suspendCoroutine, and their callbacks resume with null or an empty list on failure, so errors
 * never propagate out of a load.
 */
package fi.selbenix.maggio.library.ui.editions.springboard

import fi.selbenix.common.Log
import fi.selbenix.editions.Edition
import fi.selbenix.editions.Page
import fi.selbenix.maggio.library.editions.EditionsStandalone
import fi.selbenix.maggio.library.ui.config.SpringboardEditorialProductsConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class EditionsSpringboardContentProvider(
    private val productTags: List<String>,
    private val editorialProductsConfig: SpringboardEditorialProductsConfig?,
    private val editionsStandalone: EditionsStandalone,
    private val scope: CoroutineScope,
) {
    /**
     * With no replay and no buffer, emit suspends until current collectors take the value, and
     * content emitted while nothing collects is dropped.
     */
    private val contentMutableFlow: MutableSharedFlow<SpringboardContent> = MutableSharedFlow()
    val contentFlow: SharedFlow<SpringboardContent> = contentMutableFlow.asSharedFlow()

    private var updateJob: Job? = null

    init {
        editionsStandalone.updateFlow
            .onEach {
                // Cancelling the running load keeps an older, slower load from emitting after a
                // newer one has started.
                updateJob?.cancel()
                updateJob = updateContent()
            }
            .launchIn(scope)
    }

    // region Private

    private suspend fun editionsForProducts(
        productTags: List<String>,
    ): List<Edition> = suspendCoroutine { continuation ->
        var didSucceed = false
        try {
            editionsStandalone.editions.editionProvider
                ?.editions(productTags)
                ?.let { paginator ->
                    paginator.next(EditionsForProductsCallback(continuation))
                    // Set only once next has been called without throwing; otherwise the fallback
                    // below resumes the continuation.
                    didSucceed = true
                }
        } catch (t: Throwable) {
            Log.warn(t)
        }

        // No provider or paginator: finish with an empty result instead of suspending forever
        if (!didSucceed) {
            continuation.resume(emptyList())
        }
    }

    /**
     * Requests a page of size one, so the result is that page's first edition, or null when there
     * is no provider, the page is empty or the request fails.
     */
    private suspend fun latestEditionForProduct(
        productTag: String,
    ): Edition? = suspendCoroutine { continuation ->
        var didSucceed = false
        try {
            editionsStandalone.editions.editionProvider
                ?.editions(listOf(productTag), pageSize = 1)
                ?.let { paginator ->
                    paginator.next(LatestEditionForProductCallback(continuation))
                    didSucceed = true
                }
        } catch (t: Throwable) {
            Log.warn(t)
        }

        if (!didSucceed) {
            continuation.resume(null)
        }
    }

    private suspend fun updateContent() = scope.launch {
        // Tags are queried one after another, and tags yielding null are dropped, so the list can
        // be shorter than productTags; for example, three tags with one failure give two editions.
        val latestEditions = productTags.mapNotNull { productTag ->
            latestEditionForProduct(productTag)
        }

        // Stays null when no editorial config is given.
        val editorialProductsContent = editorialProductsConfig?.run {
            EditorialProductsContent(
                title = title,
                titleColor = titleColor,
                editions = editionsForProducts(products),
            )
        }

        // suspendCoroutine does not react to cancellation, so a load cancelled mid-request is only
        // stopped here, before it can emit stale content.
        ensureActive()
        contentMutableFlow.emit(SpringboardContent(
            editions = latestEditions,
            editorialProductsContent = editorialProductsContent,
        ))
    }

    // endregion
}

// region Callbacks

private class LatestEditionForProductCallback(
    private val continuation: Continuation<Edition?>,
) : (Result<Page>) -> Unit {
    override fun invoke(result: Result<Page>) = result.fold({ onSuccess(it.editions) }, ::onFailure)

    fun onFailure(throwable: Throwable) {
        continuation.resume(null)
    }

    fun onSuccess(items: List<Edition>) {
        continuation.resume(items.firstOrNull())
    }
}

private class EditionsForProductsCallback(
    private val continuation: Continuation<List<Edition>>,
) : (Result<Page>) -> Unit {
    override fun invoke(result: Result<Page>) = result.fold({ onSuccess(it.editions) }, ::onFailure)

    /**
     * A failure becomes an empty list, matching the fallback used when no paginator exists.
     */
    fun onFailure(throwable: Throwable) {
        continuation.resume(emptyList())
    }

    fun onSuccess(items: List<Edition>) {
        continuation.resume(items)
    }
}

// endregion
