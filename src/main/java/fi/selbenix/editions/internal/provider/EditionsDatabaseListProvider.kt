/*
 * Exposes a catalog database of editions for the given orgs, opening it at construction and
 * refreshing it through an updater that downloads one issue-list URL per org. Single-edition,
 * count and product reads switch to the file-system context and hold the mutex that updates also
 * hold, so those reads don't overlap a running update. update() reuses a running update job rather
 * than starting another, and after a successful pass it signals updateFlow so observers can
 * reload.
 */
package fi.selbenix.editions.internal.provider

import fi.selbenix.common.CoroutineContexts
import fi.selbenix.common.Log
import fi.selbenix.common.coroutines.UrlAsyncFactory
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.common.coroutines.withOuterScopeContext
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.editions.Paginator
import java.util.Date
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class EditionsDatabaseListProvider(
    catalogsDatabasePath: String,
    editionsIssueListUrlTemplate: String,
    editionOrgs: List<String>,
    downloadQueue: IUrlDownloadQueue
) {

    private val mutex = Mutex()

    /**
     * A replay of one with drop-oldest overflow means emit never suspends, and a late collector
     * still receives the most recent update signal.
     */
    private val mutableUpdateFlow = MutableSharedFlow<Unit>(1, 1, BufferOverflow.DROP_OLDEST)
    val updateFlow: SharedFlow<Unit> = mutableUpdateFlow.asSharedFlow()

    /**
     * Open failures are only logged, so construction succeeds even when the database can't be
     * opened.
     */
    private val catalogDatabase: CatalogDatabase = CatalogDatabase(editionOrgs, catalogsDatabasePath, mutex).apply {
        try {
            open()
        } catch (exception: Throwable) {
            Log.warn(exception)
        }
    }

    /**
     * Each org gets its own URL, e.g. org "abc" turns the template ".../{{org}}/list" into
     * ".../abc/list".
     */
    private val catalogDatabaseUpdater = CatalogDatabaseUpdater(
        editionOrgs.associateWith { editionsIssueListUrlTemplate.replace("{{org}}", it) },
        UrlAsyncFactory(downloadQueue),
        catalogDatabase
    )

    private var catalogUpdateJob: Job? = null

    fun editions(productTags: List<String>?, startDate: Date?, endDate: Date?, pageSize: Int?): Paginator {
        // Tags that ProductTag.from can't map are dropped, so if every tag is unknown an empty
        // list, not null, is passed on.
        return catalogDatabase.editions(productTags?.mapNotNull { ProductTag.from(it) }, startDate, endDate, pageSize)
    }

    fun editions(title: String, productTag: String, pageSize: Int?): Paginator {
        // An unrecognised product tag yields a paginator with no results instead of a database
        // query.
        return ProductTag.from(productTag)?.let { catalogDatabase.editions(title, it, pageSize) } ?: EmptyPaginator()
    }

    suspend fun edition(id: UUID) = withContext(CoroutineContexts.fs) {
        mutex.withLock {
            catalogDatabase.edition(id)
        }
    }
    suspend fun editionCounts(productTags: List<String>?) = withContext(CoroutineContexts.fs) {
        mutex.withLock {
            catalogDatabase.editionCounts(productTags?.mapNotNull { ProductTag.from(it) })
        }
    }

    suspend fun products() = withContext(CoroutineContexts.fs) {
        mutex.withLock {
            catalogDatabase.products()
        }
    }

    // Returns the running update job if one exists, otherwise starts a new one.
    suspend fun update(): Job? = withOuterScopeContext(fsWriteContext) {
        catalogUpdateJob ?: launchWithOuterScope {
            try {
                mutex.withLock {
                    catalogDatabaseUpdater.update()
                    async { mutableUpdateFlow.emit(Unit) }
                }
            } finally {
                // This runs even when the update throws, so the next update() call starts a new
                // job.
                catalogUpdateJob = null
            }
        }.also { catalogUpdateJob = it }
    }
}
