/*
 * Storage contract behind ListAPICache, where a null from read becomes an error.
 */
package fi.selbenix.maggio.library.bookshelflist

internal interface ListAPICachePersistence {
    fun read(): String?
    fun save(data: String): Unit
    fun delete(): Unit
}
