package fi.selbenix.maggio.library.bookshelflist

import kotlinx.serialization.Serializable

/**
 * Serializable response shape that maps list ids to item lists. mapToItem returns an empty list
 * for an unknown id.
 */
@Serializable
internal data class ListAPIData(val data: Map<String, List<ListAPIItem>>) {
    fun mapToItem(listId: String): List<ListAPIItem> = data[listId] ?: emptyList()
}
