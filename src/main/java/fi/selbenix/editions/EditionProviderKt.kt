package fi.selbenix.editions

import java.util.UUID
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/* Suspend version of [edition]. */
suspend fun EditionProvider.editionAsync(id: UUID): Edition? = suspendCoroutine { continuation ->
    edition(id) { continuation.resume(it) }
}

/** Suspend version of [editionCounts]. */
suspend fun EditionProvider.editionCountsAsync(productTags: List<String>? = null): Map<String, Map<String, Int>> =
    suspendCoroutine { continuation ->
        editionCounts(productTags) { continuation.resume(it) }
    }

/** Suspend version of [Paginator.next]; throws the error if fetching the page fails. */
suspend fun Paginator.nextAsync(): Page = suspendCoroutine { continuation ->
    next { continuation.resumeWith(it) }
}
