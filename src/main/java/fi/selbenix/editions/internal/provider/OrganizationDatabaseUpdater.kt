/*
 * Keeps a local organization catalog database up to date from a server URL. update() asks for a
 * diff when the database has stored metadata and for a full download otherwise. Both requests run
 * on the network context, log any exception, and hand the in-memory response to
 * processDatabaseResponse. The Content-Type header then decides whether the bytes replace the
 * database file or are applied as a diff, on fsWriteContext. A diff that cannot be applied leads
 * to a full download.
 */
package fi.selbenix.editions.internal.provider

import fi.selbenix.common.CoroutineContexts
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.common.coroutines.UrlAsyncFactory
import fi.selbenix.common.rx.UrlDownloadResponse
import fi.selbenix.common.utils.RichieErrorReporting
import java.io.File
import kotlinx.coroutines.withContext

internal class OrganizationDatabaseUpdater(
    val url: String,
    val requestFactory: UrlAsyncFactory,
    val organizationCatalogDatabase: OrganizationCatalogDatabase,
) {
    /**
     * The stored issuesHash and generation let the server send only the changes since that state.
     */
    suspend fun update() {
        val metadata = organizationCatalogDatabase.metadata()
        if (metadata != null) {
            val issuesHash = metadata.issuesHash
            val generation = metadata.generation
            startDiffCatalogUpdate(issuesHash, generation)
        } else {
            startFullCatalogUpdate()
        }
    }

    private suspend fun startFullCatalogUpdate() {
        withContext(CoroutineContexts.network) {
            RichieErrorReporting.addBreadcrumb("Full catalog URL: $url")
            try {
                val memoryResponse = requestFactory.makeMemory(url)
                processDatabaseResponse(memoryResponse)
            } catch (exception: Exception) {
                Log.warn("Error updating organization catalog: ${organizationCatalogDatabase.organization} - ${exception.localizedMessage}")
            }
        }
    }

    private suspend fun startDiffCatalogUpdate(hash: String, generation: String) {
        withContext(CoroutineContexts.network) {
            // Stripping one trailing slash prevents a double slash, so a url of "base/" with hash
            // h and generation 3 gives "base/diff/h?generation=3".
            val diffUrl = "${url.removeSuffix("/")}/diff/$hash?generation=$generation"
            RichieErrorReporting.addBreadcrumb("Diff URL: $diffUrl")
            try {
                val memoryResponse = requestFactory.makeMemory(diffUrl)
                processDatabaseResponse(memoryResponse)
            } catch (exception: Exception) {
                Log.warn("Error getting diff for organization catalog: ${organizationCatalogDatabase.organization} - ${exception.localizedMessage}")
            }
        }
    }

    private suspend fun processDatabaseResponse(response: UrlDownloadResponse.Memory) {
        when (responseType(response)) {
            ResponseType.SQLITE3 -> {
                processFullDatabaseResponse(response.bytes)
            }
            ResponseType.DIFF -> {
                processDiffDatabaseResponse(response.bytes)
            }
            // A response of any other type is dropped without a log entry, and the database stays
            // as it was.
            ResponseType.UNKNOWN -> {}
        }
    }

    private suspend fun processFullDatabaseResponse(bytes: ByteArray) {
        withContext(fsWriteContext) {
            // The file at the database path is overwritten with the downloaded bytes, and a failed
            // save is only logged.
            if (!Helpers.saveBytesToDisk(File(organizationCatalogDatabase.path), bytes)) {
                Log.error("Error saving catalog DB")
            }
        }
    }

    private suspend fun processDiffDatabaseResponse(bytes: ByteArray) {
        withContext(fsWriteContext) {
            // Fall back to downloading the whole catalog when the diff can't be applied
            if (!organizationCatalogDatabase.applyDiff(String(bytes, Charsets.UTF_8))) {
                // The full update switches back to the network context and catches its own
                // exceptions.
                startFullCatalogUpdate()
            }
        }
    }

    /**
     * The header must match exactly, so a value with added parameters maps to UNKNOWN.
     */
    private fun responseType(response: UrlDownloadResponse.Memory): ResponseType =
        when (response.responseHeader("Content-Type")) {
            "application/vnd.sqlite3" -> ResponseType.SQLITE3
            "application/x-richie-sqlite-diff" -> ResponseType.DIFF
            else -> ResponseType.UNKNOWN
        }

    enum class ResponseType {
        DIFF,
        SQLITE3,
        UNKNOWN,
    }
}
