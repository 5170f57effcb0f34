package fi.selbenix.maggio.library.bookshelflist

/** A request the list service makes: read the whole list, or add or delete one item. */
sealed class Operation {
    data object GetAll : Operation()
    data class Add(val itemId: String) : Operation()
    data class Delete(val itemId: String) : Operation()
}
