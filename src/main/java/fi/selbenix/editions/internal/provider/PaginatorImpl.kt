/*
 * Serves successive pages of editions from one catalog query, keeping the current offset and
 * whether more rows remain. Each next call reads on the fs context under the given mutex, then
 * hands a Result to the callback on the main scope, so an exception becomes a failure value
 * instead of escaping.
 */
package fi.selbenix.editions.internal.provider

import android.database.Cursor
import fi.selbenix.common.CoroutineContexts
import fi.selbenix.common.Scopes
import fi.selbenix.editions.Edition
import fi.selbenix.editions.InvalidPaginatorException
import fi.selbenix.editions.Page
import fi.selbenix.editions.Paginator
import fi.selbenix.richiesqlite3.database.sqlite.SQLiteDatabase
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Pages through [query] with LIMIT/OFFSET; a [size] of 0 gives all rows in one page. After
 * [invalidate] (the catalog was closed) every call fails with [InvalidPaginatorException].
 * Callbacks run on the main thread.
 */
internal class PaginatorImpl(
    private val size: Int,
    private val query: String,
    private val database: SQLiteDatabase,
    private val mutex: Mutex,
    private val listProcessor: (Cursor) -> Edition,
) : Paginator {
    @Volatile
    private var isValid = true
    /**
     * offset and hasNext are changed only in nextPage, which runs only under the mutex.
     */
    private var offset = 0
    private var hasNext = true

    fun invalidate() {
        isValid = false
    }

    override fun next(callback: (Result<Page>) -> Unit) {
        Scopes.main.launch {
            val result = withContext(CoroutineContexts.fs) {
                mutex.withLock { runCatching { nextPage() } }
            }
            callback(result)
        }
    }

    private fun nextPage(): Page {
        if (!isValid) throw InvalidPaginatorException()
        if (!hasNext) return Page(false, emptyList())
        // Asks for one row more than size to learn whether another page exists: with size 20 at
        // offset 40 the query ends in LIMIT 21 OFFSET 40, and 21 rows set hasNext while only 20
        // are returned.
        val limit = if (size > 0) " LIMIT ${size + 1} OFFSET $offset" else ""
        val editions = mutableListOf<Edition>()
        database.rawQuery(query + limit, null).use { cursor ->
            while (cursor.moveToNext()) editions.add(listProcessor(cursor))
        }
        // With size 0 there is no LIMIT, so the first page holds every row and hasNext becomes
        // false.
        hasNext = size > 0 && editions.size > size
        val page = if (hasNext) editions.subList(0, size).toList() else editions
        offset += page.size
        return Page(hasNext, page)
    }
}
