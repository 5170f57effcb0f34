package fi.selbenix.maggio.library.bookshelflist

import kotlinx.serialization.Serializable

/** One item of a bookshelf list, e.g. a saved article's publisher id. */
@Serializable
data class ListAPIItem(val id: String)
