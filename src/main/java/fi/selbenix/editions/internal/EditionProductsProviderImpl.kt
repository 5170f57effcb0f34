/*
 * Fetches the edition product list from EditionsDatabaseListProvider inside a coroutine launched
 * in Scopes.main and passes it to the callback from within that coroutine.
 */
package fi.selbenix.editions.internal

import fi.selbenix.common.Scopes
import fi.selbenix.editions.EditionsProduct
import fi.selbenix.editions.EditionProductsProvider
import fi.selbenix.editions.internal.provider.EditionsDatabaseListProvider

import kotlinx.coroutines.launch

internal class EditionProductsProviderImpl(
    private val editionsDatabaseListProvider: EditionsDatabaseListProvider
) : EditionProductsProvider {

    override fun products(callback: (List<EditionsProduct>) -> Unit) {
        Scopes.main.launch {
            callback(editionsDatabaseListProvider.products())
        }
    }

}
