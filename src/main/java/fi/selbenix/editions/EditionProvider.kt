package fi.selbenix.editions

import java.util.Date
import java.util.UUID

/**
 * Provides access to Edition information.
 */
interface EditionProvider {
    /**
     * Fetch the edition associated with the provided id.
     * @param id - id of the edition.
     * @param callback - will be called with edition data, or null, in case an error occurs.
     */
    fun edition(id: UUID, callback: (Edition?) -> Unit)

    /**
     * Fetch an initial paginator that can then be used to retrieve more editions.
     *
     * @param productTags tags of products to filter editions by.
     * @param startDate date to filter editions by. Only editions published after this date will be in the paginator.
     * @param endDate date to filter editions by. Only editions published before this date will be in the paginator.
     * @param pageSize number of editions to be fetched, when more editions are requested through next()
     * @return an instance of the [Paginator] class
     */
    fun editions(
        productTags: List<String>? = null,
        startDate: Date? = null,
        endDate: Date? = null,
        pageSize: Int? = null
    ): Paginator

    /**
     * Fetch an initial paginator that can then be used to retrieve more editions.
     * The items in the paginator are filtered by the title.
     *
     * @param title search string for the title.
     * @param productTag tag of the product to filter editions by.
     * @param pageSize number of editions to be fetched, when more editions are requested through next()
     * @return an instance of the [Paginator] class
     */
    fun editions(title: String, productTag: String, pageSize: Int? = null): Paginator

    /**
     * Fetch a map of counts of editions based on product tag and category.
     * @param productTags tags of products to filter editions by.
     * @param callback will be called with the counts.
     */
    fun editionCounts(productTags: List<String>? = null, callback: (Map<String, Map<String, Int>>) -> Unit)

}
