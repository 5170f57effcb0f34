package fi.selbenix.maggio.library.bookshelflist

import java.util.UUID

/**
 * A closed set of commands, so a when over them can be exhaustive. The item commands carry only an
 * item id and no list id, and RemoveOperation identifies its target by UUID instead.
 */
internal sealed class ListAPICommand {
    data class UpdateWithItems(val items: Set<ListAPIItem>) : ListAPICommand()
    object StartUpdate : ListAPICommand()
    object ReadCache : ListAPICommand()
    data class Cache(val data: String): ListAPICommand()
    data class Add(val itemId: String): ListAPICommand()
    data class SaveAdded(val itemId: String): ListAPICommand()
    data class Delete(val itemId: String): ListAPICommand()
    data class RemoveDelete(val itemId: String): ListAPICommand()
    data class RemoveOperation(val operationId: UUID): ListAPICommand()
}
