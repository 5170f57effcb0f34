/*
 * Presents several per-organization SQLite catalog files as one catalog. open() attaches each
 * existing file to an in-memory SQLite connection, using the organization as the schema name. It
 * then records whether every attached organization has an issues_ext table. That flag and the list
 * of attached organizations shape every column list and UNION subquery built afterwards, so
 * queries only see data after open() has run. Listing methods hand out registered paginators that
 * share the injected mutex, and close() invalidates them before closing the connection. open,
 * close and the paginator builders assert the main thread; single lookups, counts and products
 * assert they are off it.
 */
package fi.selbenix.editions.internal.provider

import android.database.Cursor
import android.database.sqlite.SQLiteDatabaseCorruptException

import fi.selbenix.common.Assertions
import fi.selbenix.common.Log
import fi.selbenix.common.utils.RichieErrorReporting
import fi.selbenix.editions.Edition
import fi.selbenix.editions.EditionsProduct
import fi.selbenix.editions.Paginator
import fi.selbenix.richiesqlite3.database.sqlite.SQLiteDatabase

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

import kotlinx.coroutines.sync.Mutex

/**
 * databasePath is treated as a directory; each organization's file is expected at
 * "<organization>.sqlite3" inside it.
 */
internal class CatalogDatabase(
    private val organizations: List<String>,
    private val databasePath: String,
    private val mutex: Mutex,
) {
    /**
     * The XXX pattern in the GMT zone writes a zero offset as "Z". SimpleDateFormat keeps mutable
     * state, so each reader below gets a clone instead of this instance.
     */
    private val dateFormat: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.ROOT).apply {
        timeZone = TimeZone.getTimeZone("GMT")
    }

    /**
     * Null before open() and after close(); public queries then return empty results instead of
     * failing.
     */
    private var database: SQLiteDatabase? = null

    /**
     * Only paths are prepared here; nothing is opened until open() attaches the files.
     */
    private val databases: Map<String, OrganizationCatalogDatabase> = organizations
        .associateWith { OrganizationCatalogDatabase(it, File(databasePath, "$it.sqlite3"))
        }

    /**
     * Set by open() from the attached organizations only: true when every one of them has
     * issues_ext, which includes the case where none is attached.
     */
    private var issuesExtTableExists: Boolean = false

    /**
     * Schema names usable in SQL; only organizations whose ATTACH succeeded, in the iteration
     * order of databases.
     */
    private val attachedOrganizations = mutableListOf<String>()

    /**
     * Every paginator returned since the last close(), kept so close() can invalidate it.
     */
    private val paginators = mutableListOf<PaginatorImpl>()


    fun getOrganizationDatabase(organization: String): OrganizationCatalogDatabase? {
        Assertions.assertNotMainThread()
        return databases[organization]
    }

    fun open() {
        Assertions.assertMainThread()

        // A repeated open() keeps the existing connection and attachments.
        if (this.database != null) {
            return
        }

        RichieErrorReporting.addBreadcrumb("Opening database with org(s): ${organizations.joinToString(", ")} (${Integer.toHexString(hashCode())})")

        val database = SQLiteDatabase.openOrCreateDatabase(":memory:", null)
        attachedOrganizations.clear()

        for ((organization, organizationCatalogDatabase) in databases) {
            // A missing file is skipped, so that organization simply contributes no rows.
            if (!organizationCatalogDatabase.file.exists()) {
                Log.verbose { "Database doesn't exist, can't attach: ${organizationCatalogDatabase.path}" }
                continue
            }

            try {
                database.execSQL("ATTACH DATABASE '${organizationCatalogDatabase.path}' AS '${organization}';")
                attachedOrganizations.add(organization)
            } catch (exception: SQLiteDatabaseCorruptException) {
                RichieErrorReporting.addBreadcrumb("Database ${organizationCatalogDatabase.path} is corrupt")
                Log.warn { "Deleting databases" }
                for (odb in databases.values) {
                    odb.file.delete()
                }
                database.close()
                throw IllegalStateException("Database corrupt and deleted")
            } catch (exception: Exception) {
                RichieErrorReporting.addBreadcrumb("Attaching database ${organizationCatalogDatabase.path} failed with exception: ${exception.javaClass.name} '${exception.message}' (${Integer.toHexString(hashCode())})")
            }
        }

        // Enabling constraint checks
        database.execSQL("PRAGMA foreign_keys = ON");

        this.database = database
        // Must follow the attach loop, because the check reads sqlite_master through the attached
        // schema names.
        issuesExtTableExists = checkIssuesExtTableExists(database, attachedOrganizations)
    }

    fun close() {
        Assertions.assertMainThread()
        // Invalidated before the connection closes, so no paginator keeps querying a closed
        // database.
        for (paginator in paginators) {
            paginator.invalidate()
        }
        paginators.clear()

        RichieErrorReporting.addBreadcrumb("Closing database with org(s): ${organizations.joinToString(", ")} (${Integer.toHexString(hashCode())})")
        database?.close()
        database = null
    }

    /**
     * Filters the union of all organizations by the lowercased UUID and reads only the first row.
     * Any query or parsing error is logged, and null is returned just as for an unknown id.
     */
    fun edition(id: UUID): Edition? {
        Assertions.assertNotMainThread()
        val database = this.database ?: return null

        // the order of columns should match the reader
        val query = "SELECT ${getColumnsForQuery()} FROM (${allIssuesQuery()}) WHERE uuid = '${id.toString().lowercase(Locale.ROOT)}'"

        var result: Edition? = null
        var cursor: Cursor? = null
        try {
            cursor = database.rawQuery(query, null)
            if (cursor.moveToNext()) {
                try {
                    result = EditionDatabaseReader(dateFormat.clone() as SimpleDateFormat, issuesExtTableExists).readEdition(cursor)
                }
                catch (exception: Exception) {
                    Log.error("Error parsing Edition: ${exception.localizedMessage}")
                }
            }
        }
        catch (exception: Exception) {
            Log.error("Error getting Edition: ${exception.localizedMessage}")
        }
        // Reached on every path because both exceptions are caught above, so the cursor is never
        // left open.
        cursor?.close()
        return result
    }

    /**
     * Builds the filter clauses joined by AND. With one tag (orgA, news) and a startDate the query
     * gets WHERE ((product_tag = 'news' AND org_tag = 'orgA')) AND datetime(published_at) >=
     * datetime('<formatted start>'). The start bound is inclusive and the end bound exclusive.
     */
    fun editions(
        productTags: List<ProductTag>?,
        startDate: Date?,
        endDate: Date?,
        pageSize: Int?,
    ): Paginator {
        Assertions.assertMainThread()
        val database = this.database ?: return EmptyPaginator()

        var query = allIssuesQuery()

        val clauses: MutableList<String> = mutableListOf()
        if (productTags != null) {
            val or =
                productTags.map { productTag -> "(product_tag = '${productTag.product.replace("'", "''")}' AND org_tag = '${productTag.organization.replace("'", "''")}')" }
            clauses.add("(${or.joinToString(" OR ")})")
        }
        startDate?.let {
            clauses.add("datetime(published_at) >= datetime('${dateFormat.format(it)}')")
        }
        endDate?.let {
            clauses.add("datetime(published_at) < datetime('${dateFormat.format(it)}')")
        }
        // Without filters the ORDER BY is appended straight to the UNION, where it sorts the whole
        // compound result.
        if (clauses.isNotEmpty()) {
            query = "SELECT ${getColumnsForQuery()} FROM ($query)  WHERE ${clauses.joinToString(" AND ")}"
        }
        query += " ORDER BY published_at DESC"

        // A null pageSize becomes 0; how the paginator reads the size is up to PaginatorImpl.
        val paginator = PaginatorImpl(
            size = pageSize ?: 0,
            query = query,
            database = database,
            mutex = mutex,
            listProcessor = EditionDatabaseReader(dateFormat.clone() as SimpleDateFormat, issuesExtTableExists)::readEdition
        )

        paginators.add(paginator)

        return paginator
    }

    /**
     * Same as editions() with no filters, newest first.
     */
    fun allEditions(pageSize: Int = 0): Paginator {
        Assertions.assertMainThread()
        val database = this.database ?: return EmptyPaginator()

        val query = allIssuesQuery() + " ORDER BY published_at DESC"

        val paginator = PaginatorImpl(
            size = pageSize,
            query = query,
            database = database,
            mutex = mutex,
            listProcessor = EditionDatabaseReader(dateFormat.clone() as SimpleDateFormat, issuesExtTableExists)::readEdition,
        )

        paginators.add(paginator)

        return paginator
    }

    /**
     * Returns only editions whose name matches the title exactly within the given product and
     * organization.
     */
    fun editions(title: String, productTag: ProductTag, pageSize: Int?): Paginator {
        Assertions.assertMainThread()
        val database = this.database ?: return EmptyPaginator()

        // Single quotes are doubled so the title stays inside the SQL string literal
        val query =
            """
            SELECT ${getColumnsForQuery()}
            FROM (${allIssuesQuery()})
            WHERE name = '${title.replace("'", "''")}'
              AND org_tag = '${productTag.organization.replace("'", "''")}'
              AND product_tag = '${productTag.product.replace("'", "''")}'
            ORDER BY published_at DESC
        """.trimIndent()

        val paginator = PaginatorImpl(
            size = pageSize ?: 0,
            query = query,
            database = database,
            mutex = mutex,
            listProcessor = EditionDatabaseReader(dateFormat.clone() as SimpleDateFormat, issuesExtTableExists)::readEdition
        )

        paginators.add(paginator)

        return paginator
    }

    /**
     * Returns a map from year to a map from month to count. Keys come from strftime, so a year is
     * four digits and a month is zero-padded, such as "03". Any failure is logged and yields an
     * empty map rather than partial counts.
     */
    fun editionCounts(productTags: List<ProductTag>?): Map<String, Map<String, Int>> {
        Assertions.assertNotMainThread()
        val database = this.database ?: return emptyMap()

        val productWhere = if (productTags != null) {
            val or =
                productTags.map { productTag -> "(${IssueColumn.PRODUCT_TAG.dbName} = '${productTag.product.replace("'", "''")}' AND ${IssueColumn.ORGANIZATION_TAG.dbName} = '${productTag.organization.replace("'", "''")}')" }
            "WHERE ${or.joinToString(" OR ")}"
        } else {
            ""
        }

        // Both names point to the same column; the year and month parts are split out by strftime
        // in the query.
        val year = IssueColumn.PUBLISHED_AT.dbName
        val month = IssueColumn.PUBLISHED_AT.dbName

        val query =
            """
            SELECT 
                strftime('%Y', $year) AS year,
                strftime('%m', $month) AS month,
                COUNT(*) AS count
            FROM (${allIssuesQuery()})
            $productWhere
            GROUP BY year, month
            ORDER BY year, month;
        """.trimIndent()

        val counts: MutableMap<String, MutableMap<String, Int>> = mutableMapOf()

        try {
            database.rawQuery(query, null).use { cursor ->
                while (cursor.moveToNext()) {
                    val oneYear = cursor.getString(0)
                    val oneMonth = cursor.getString(1)
                    val count = cursor.getInt(2)
                    // Rows arrive sorted by year and month, and mutableMapOf keeps insertion
                    // order, so both map levels iterate chronologically.
                    val monthCounts = counts.getOrPut(oneYear) { mutableMapOf() }
                    monthCounts[oneMonth] = count
                }
            }
        } catch (exception: Throwable) {
            Log.warn(exception)
            return emptyMap()
        }

        return counts
    }

    private fun allIssuesQuery(): String {
        // UNION, not UNION ALL, also drops rows that are identical in every selected column across
        // organizations.
        return attachedOrganizations.joinToString(" UNION ") { allIssuesInOrgQuery(it) }
    }

    /**
     * Column order must match what EditionDatabaseReader reads. Extension columns are appended
     * after the base ones only when issuesExtTableExists is true.
     */
    private fun getColumnsForQuery(): String {
        val columns = IssueColumn.orderedCases.map { it.dbName }.toMutableList()
        if (issuesExtTableExists) {
            columns.addAll(IssueExtColumn.orderedCases.map { it.dbName })
        }
        return columns.joinToString(",")
    }

    /**
     * Inner names are used inside each per-organization SELECT; the outer SELECT uses dbName in
     * the same order.
     */
    private fun getColumnsForInnerQuery(): String {
        val columns = IssueColumn.orderedCases.map { it.innerQueryName }.toMutableList()
        if (issuesExtTableExists) {
            columns.addAll(IssueExtColumn.orderedCases.map { it.innerQueryName })
        }
        return columns.joinToString(",")
    }


    private fun allIssuesInOrgQuery(organization: String): String {
        var subquery =
            """
            SELECT ${getColumnsForInnerQuery()}
            FROM '$organization'.issues            
            """.trimIndent()
        // A LEFT JOIN keeps issues that have no issues_ext row; their extension columns come back
        // as NULL.
        if (issuesExtTableExists) {
            subquery += """
            LEFT JOIN '$organization'.issues_ext ON '$organization'.issues.uuid = '$organization'.issues_ext.uuid
            """.trimIndent()
        }

        return subquery
    }

    /**
     * Lists distinct products across the attached organizations. A row that fails to parse is
     * logged and skipped rather than aborting the list.
     */
    fun products(): List<EditionsProduct> {
        Assertions.assertNotMainThread()
        val database = this.database ?: return listOf()

        val query = attachedOrganizations.joinToString(" UNION ") { productsQuery(it) }
        val cursor = database.rawQuery(query, null)

        val nameIndex = cursor.getColumnIndex("product_tag")
        val titleIndex = cursor.getColumnIndex("product_name")
        val orgIndex = cursor.getColumnIndex("org_tag")
        val products = mutableListOf<EditionsProduct>()
        while (cursor.moveToNext()) {
            try {
                val name = cursor.getString(nameIndex)
                val title = cursor.getString(titleIndex)
                val org = cursor.getString(orgIndex)
                // The organization prefixes the id unless the tag equals it: org "acme" with tag
                // "daily" gives "acme/daily", while tag "acme" gives just "acme".
                if (name != org) {
                    products.add(EditionsProduct("$org/$name", title))
                } else {
                    products.add(EditionsProduct(name, title))
                }
            }
            catch (exception: Exception) {
                Log.error("Error parsing product")
            }
        }
        cursor.close()

        return products
    }

    private fun productsQuery(organization: String): String {
        return """SELECT DISTINCT product_tag, product_name, org_tag FROM '$organization'.issues"""
    }
}

/**
 * Returns false as soon as one organization lacks issues_ext or its sqlite_master cannot be read.
 * It returns true only if all pass, which includes an empty list.
 */
private fun checkIssuesExtTableExists(db: SQLiteDatabase, organizations: List<String>): Boolean {
    for (organization in organizations) {
        try {
            db.query("SELECT name FROM '$organization'.sqlite_master WHERE type='table' AND name='issues_ext'").use { cursor ->
                if (cursor.isAfterLast) {
                    return false
                }
            }
        } catch (exception: Exception) {
            Log.error("Couldn't read sqlite_master from $organization: $exception")
            return false
        }
    }
    return true
}
