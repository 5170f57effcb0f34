/*
 * Resolves an EditionOpeningInfo to an Edition, by UUID or by title and product tag, and updates
 * the feed then retries once when the first lookup gives null; null after both tries means not
 * found.
 */
package fi.selbenix.maggio.library.editions

import fi.selbenix.common.Log
import fi.selbenix.editions.Edition
import fi.selbenix.editions.editionAsync
import fi.selbenix.editions.nextAsync
import fi.selbenix.maggio.library.ui.editions.EditionOpeningInfo
import java.util.UUID

internal suspend fun getEditionUpdatingFeedIfNeeded(
    editionsStandalone: EditionsStandalone,
    openingInfo: EditionOpeningInfo
): Edition? {
    return getEditionUpdatingFeedIfNeededEdition(editionsStandalone, openingInfo)
        ?: run {
            // Any null result triggers this single update: no provider, no match, or a logged
            // title-lookup error.
            editionsStandalone.suspendUpdateFeed()
            getEditionUpdatingFeedIfNeededEdition(editionsStandalone, openingInfo)
        }
}

private suspend fun getEditionUpdatingFeedIfNeededEdition(
    standalone: EditionsStandalone,
    info: EditionOpeningInfo
): Edition? {
    return when (info) {
        is EditionOpeningInfo.Id -> {
            val editionProvider = standalone.editions.editionProvider ?: return null
            // UUID.fromString throws on a malformed id, and this branch does not catch it, so it
            // reaches the caller.
            editionProvider.editionAsync(UUID.fromString(info.id))
        }
        is EditionOpeningInfo.Title -> {
            // Errors in the title lookup are logged and turned into null, so they also lead to the
            // feed update and retry.
            try {
                val editionProvider = standalone.editions.editionProvider ?: return null
                val editions = editionProvider.editions(info.title, info.productTag) ?: return null
                val page = editions.nextAsync() ?: return null
                // Only the first edition of the first page is used; an empty or null list gives
                // null.
                page.editions?.firstOrNull()
            } catch (t: Throwable) {
                Log.warn(t)
                null
            }
        }
    }
}
