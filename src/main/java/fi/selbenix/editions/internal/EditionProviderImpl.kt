/*
 * Forwards edition queries to the database list provider. The two paged queries hand back the
 * provider's Paginator directly. The single-edition and count lookups instead run inside a
 * coroutine started with launchWithOuterScope on the main scope, and deliver their result through
 * the caller's callback rather than a return value.
 */
package fi.selbenix.editions.internal

import fi.selbenix.common.Scopes
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.editions.Edition
import fi.selbenix.editions.EditionProvider
import fi.selbenix.editions.Paginator
import fi.selbenix.editions.internal.provider.EditionsDatabaseListProvider
import java.util.Date
import java.util.UUID

/**
 * Implementation of [EditionProvider].
 *
 * Provides a way to query for edition database entries.
 */
internal class EditionProviderImpl(
    private val editionsDatabaseListProvider: EditionsDatabaseListProvider
) : EditionProvider {
    /**
     * Every filter argument, including null, is passed through unchanged, so how an absent tag
     * list, date bound or page size is treated is decided entirely by the list provider.
     */
    override fun editions(
        productTags: List<String>?,
        startDate: Date?,
        endDate: Date?,
        pageSize: Int?
    ): Paginator {
        return editionsDatabaseListProvider.editions(
            productTags = productTags,
            startDate = startDate,
            endDate = endDate,
            pageSize = pageSize
        )
    }

    override fun editions(
        title: String,
        productTag: String,
        pageSize: Int?
    ): Paginator {
        return editionsDatabaseListProvider.editions(
            title = title,
            productTag = productTag,
            pageSize = pageSize
        )
    }

    /**
     * The callback can receive null, as its type allows, when the provider finds no edition for
     * the id.
     */
    override fun edition(id: UUID, callback: (Edition?) -> Unit) {
        Scopes.main.launchWithOuterScope {
            val edition = editionsDatabaseListProvider.edition(id = id)
            // The callback is invoked from within the launched coroutine, after the lookup has
            // completed.
            callback(edition)
        }
    }

    override fun editionCounts(
        productTags: List<String>?,
        callback: (Map<String, Map<String, Int>>) -> Unit
    ) {
        Scopes.main.launchWithOuterScope {
            // The nested map is returned exactly as the provider builds it, with no reshaping
            // here.
            val editionCounts = editionsDatabaseListProvider.editionCounts(productTags = productTags)
            callback(editionCounts)
        }
    }
}
