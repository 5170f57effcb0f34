package fi.selbenix.maggio.library.bookshelflist

/**
 * The list as the server last gave it (items) and the adds and deletes still on their way.
 * computedItems is the list as the user sees it: items with the pending operations applied.
 */
data class ListAPIState(
    val items: List<ListAPIItem> = emptyList(),
    val operations: List<IdentifiableOperation> = emptyList(),
    val isUpdating: Boolean = false,
) {
    val computedItems: List<ListAPIItem>
        get() = operations.fold(items) { result, identifiable ->
            when (val operation = identifiable.operation) {
                is Operation.Add -> if (result.any { it.id == operation.itemId }) result else result + ListAPIItem(operation.itemId)
                is Operation.Delete -> result.filter { it.id != operation.itemId }
                Operation.GetAll -> result
            }
        }
}
