/*
 * Wraps the callback-based openEdition in a coroutine, suspending until its callback delivers an
 * OpenError or null.
 */
package fi.selbenix.editions

import android.content.Context
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/** Suspend version of [openEdition]. */
suspend fun EditionPresenter.openEditionAsync(
    edition: Edition,
    context: Context,
    page: Int? = null
): OpenError? = suspendCoroutine { continuation ->
    if (page != null) {
        // Uses the overload with page only when a page was supplied.
        openEdition(edition, context, page) { continuation.resume(it) }
    } else {
        openEdition(edition, context) { continuation.resume(it) }
    }
}
