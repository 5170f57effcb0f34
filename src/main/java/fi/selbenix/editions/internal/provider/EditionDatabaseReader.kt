/*
 * Defines the column layout that issue queries select, a single-threaded context for catalog file
 * writes, and a reader that turns one cursor row into an Edition. The reader addresses columns by
 * enum ordinal, so a query must select the IssueColumn entries in declaration order, followed by
 * the IssueExtColumn entries when the issues_ext table exists. The reader's flag has to match what
 * the query selected, or the description index points past the row.
 */
package fi.selbenix.editions.internal.provider

import android.database.Cursor
import fi.selbenix.common.IntSize
import fi.selbenix.editions.Edition
import java.net.URL
import java.text.SimpleDateFormat
import java.util.UUID
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Dispatchers

/** Columns of the issues table, in the order queries list them. */
internal enum class IssueColumn(val dbName: String) {
    UUID("uuid"),
    NAME("name"),
    PRODUCT_TAG("product_tag"),
    PRODUCT_NAME("product_name"),
    ORGANIZATION_TAG("org_tag"),
    PUBLISHED_AT("published_at"),
    COVER_URL("cover_url"),
    COVER_WIDTH("cover_width"),
    COVER_HEIGHT("cover_height"),
    PACKAGE_VERSION("package_version"),
    METADATA_VERSION("metadata_version"),
    IS_FREE("is_free");

    /**
     * Qualifies the column and aliases it back to its bare name, e.g. "issues.uuid AS uuid", so
     * joined queries give unambiguous names.
     */
    val innerQueryName: String get() = "issues.$dbName AS $dbName"

    companion object {
        /**
         * entries keeps declaration order, which is the order the reader's ordinals assume;
         * reordering the constants shifts every read.
         */
        val orderedCases: List<IssueColumn> = entries
    }
}

/** Columns of the optional issues_ext table; they follow the issue columns. */
internal enum class IssueExtColumn(val dbName: String) {
    DESCRIPTION("description");

    val innerQueryName: String get() = "issues_ext.$dbName AS $dbName"

    companion object {
        val orderedCases: List<IssueExtColumn> = entries
    }
}

/** All catalog file writes go through this one thread. */
@OptIn(ExperimentalCoroutinesApi::class)
internal val fsWriteContext: CoroutineContext = Dispatchers.IO.limitedParallelism(1)

/** Reads an [Edition] from a row whose columns are in [IssueColumn] (then [IssueExtColumn]) order. */
internal class EditionDatabaseReader(
    private val dateFormat: SimpleDateFormat,
    private val issuesExtTableExists: Boolean,
) {
    fun readEdition(cursor: Cursor): Edition {
        // The column index is the enum ordinal, e.g. NAME is read from index 1.
        fun string(column: IssueColumn) = cursor.getString(column.ordinal)
        fun int(column: IssueColumn) = cursor.getInt(column.ordinal)
        // SimpleDateFormat keeps mutable parse state, so the shared instance is locked while
        // parsing; an unparseable string makes parse throw.
        val date = synchronized(dateFormat) { dateFormat.parse(string(IssueColumn.PUBLISHED_AT)) }
            ?: throw IllegalArgumentException("No publishing date")
        // The product tag is joined with the organisation tag only when they differ: product "p"
        // with organisation "o" gives "o/p", while both "o" gives "o".
        return Edition(
            id = UUID.fromString(string(IssueColumn.UUID)),
            title = string(IssueColumn.NAME),
            // The host's form of the tag, as CatalogDatabase.products() gives it.
            productTag = string(IssueColumn.PRODUCT_TAG).let { product ->
                string(IssueColumn.ORGANIZATION_TAG).let { org -> if (product != org) "$org/$product" else product }
            },
            productName = string(IssueColumn.PRODUCT_NAME),
            organizationTag = string(IssueColumn.ORGANIZATION_TAG),
            description = if (issuesExtTableExists) {
                // Extension columns start after all 12 issue columns, so DESCRIPTION is read at
                // index 12.
                cursor.getString(IssueColumn.entries.size + IssueExtColumn.DESCRIPTION.ordinal)
            } else null,
            date = date,
            coverUrl = string(IssueColumn.COVER_URL)?.let { URL(it) },
            coverSize = IntSize(int(IssueColumn.COVER_WIDTH), int(IssueColumn.COVER_HEIGHT)),
            packageVersion = int(IssueColumn.PACKAGE_VERSION),
            metadataVersion = int(IssueColumn.METADATA_VERSION),
            isFree = int(IssueColumn.IS_FREE) != 0,
        )
    }
}
