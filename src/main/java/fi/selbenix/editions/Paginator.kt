package fi.selbenix.editions

/**
 * Paginator for traversing a list of [Edition].
 */
interface Paginator {

    /**
     * Fetches the next page of editions. The result will be delivered to [callback]
     * either in the form of a [Page] object, or an error.
     */
    fun next(callback: (Result<Page>) -> Unit)
}
