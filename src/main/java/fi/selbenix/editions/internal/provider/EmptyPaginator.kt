/*
 * Paginator that reports success with an empty page on every next() call.
 */
package fi.selbenix.editions.internal.provider

import fi.selbenix.editions.Page
import fi.selbenix.editions.Paginator

class EmptyPaginator : Paginator {

    override fun next(callback: (Result<Page>) -> Unit) {
        callback(Result.success(Page(false, emptyList())))
    }
}
