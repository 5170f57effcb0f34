/*
 * Puts a persistence behind the shared filesystem executor so reads, saves and deletes run off the
 * caller's thread. Reads come back as a Single, while cache and delete give no completion signal.
 */
package fi.selbenix.maggio.library.bookshelflist

import fi.selbenix.common.ExecutorPool
import io.reactivex.Single
import java.io.File

internal class ListAPICache(private val persistence: ListAPICachePersistence) {

    constructor(file: File) : this(ListAPICacheFile(file))

    private val fsExecutor = ExecutorPool.fsExecutor

    fun read(): Single<String> {
        return Single.create { emitter ->
            fsExecutor.execute {
                try {
                    // A null read fails the !! and arrives as onError, so an empty cache reaches
                    // subscribers as an error, not a value.
                    emitter.onSuccess(persistence.read()!!)
                } catch (e: Exception) {
                    emitter.onError(e)
                }
            }
        }
    }

    fun cache(data: String) {
        fsExecutor.execute { persistence.save(data) }
    }

    fun delete() {
        fsExecutor.execute { persistence.delete() }
    }
}
