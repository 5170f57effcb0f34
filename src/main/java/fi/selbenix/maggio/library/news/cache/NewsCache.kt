/*
 * Stores news articles and their assets in a SQLite-backed cache and answers lookups from it. Each
 * suspend operation runs its statements through withOuterScopeContext with the class's context,
 * whose default is a single-thread executor, so default database work happens on one thread.
 * Article rows are keyed by publisher id plus content hash, and a null hash is always bound as an
 * empty string. Offline rows tie articles to a section URL, asset rows are linked to articles, and
 * times come from the injectable clock in whole seconds. Multi-step changes such as saving an
 * asset or pruning sections run inside database.transaction.
 */
package fi.selbenix.maggio.library.news.cache

import android.annotation.SuppressLint
import fi.selbenix.common.IntSize
import fi.selbenix.common.coroutines.withOuterScopeContext
import fi.selbenix.common.extensions.stringWithoutQuery
import fi.selbenix.common.Log
import fi.selbenix.maggio.library.news.NewsArticleIdentification
import fi.selbenix.maggio.library.news.NewsNetworking
import fi.selbenix.maggio.library.news.NewsNetworkingArticleData
import java.net.URL
import java.util.Date
import java.util.concurrent.Executors
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.asCoroutineDispatcher

@SuppressLint("Range")
public class NewsCache(
    internal val database: NewsCacheDatabase = NewsCacheDatabase(NewsCacheDatabase.Location.Memory),
    private val context: CoroutineContext = Executors.newSingleThreadExecutor().asCoroutineDispatcher(),
    private val clock: () -> Date = { Date() },
) {
    // Pairs an article identification with its raw cached bytes, as read back by readArticle.
    public data class CachedArticle(
        val id: NewsArticleIdentification,
        val data: ByteArray,
    ) {
        /**
         * The override compares the byte arrays by content, so two instances holding equal bytes
         * are equal, and hashCode below hashes the same content to stay consistent with it.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false

            other as CachedArticle

            if (id != other.id) return false
            if (!data.contentEquals(other.data)) return false

            return true
        }

        override fun hashCode(): Int {
            var result = id.hashCode()
            result = 31 * result + data.contentHashCode()
            return result
        }
    }

    // Reads the latest cached version of the article with the given publisher id.
    private suspend fun readArticle(publisherId: String): CachedArticle? {
        // Resolves the newest content hash for the publisher id first, then reads that exact
        // version through the public readArticle.
        val statement =
            database.statement(SqlStatements.articleLatestVersionContentHashReadSql)
                .apply { bindString(1, publisherId) }
        // Any throwable from the hash query is treated as "no cached version", which makes the
        // method return null.
        val contentHash = try {
            statement.simpleQueryForString()
        } catch (e: Throwable) {
            null
        }

        return contentHash?.let {
            readArticle(NewsArticleIdentification(publisherId, contentHash))
        }
    }

    public suspend fun containsArticle(id: NewsArticleIdentification): Boolean = withOuterScopeContext(context) {
        // A null content hash is bound as an empty string here, the same way the insert paths
        // store it, so lookups and stored rows agree.
        database.statement(SqlStatements.articleContainsSql).run {
            bindString(1, id.publisherId)
            bindString(2, id.contentHash ?: "")

            try {
                // Only a count of exactly 1 means present, and a failing query counts as absent.
                simpleQueryForLong().toInt() == 1
            } catch (e: Throwable) {
                false
            }
        }
    }

    public suspend fun vacuum(): Unit = withOuterScopeContext(context) { database.vacuum() }

    public suspend fun deleteAll(): Unit = withOuterScopeContext(context) {
        // The bulk delete and the orphaned-asset cleanup run in one transaction, so assets are
        // pruned in the same unit as the rows that referenced them.
        database.transaction { sqliteDatabase ->
            val deleteExpression = SchemaCommands.produceDeleteAllSql()
            database.statement(deleteExpression).execute()
            sqliteDatabase.execSQL(SqlStatements.deleteOrphanedAssetsSql)
        }
    }

    // Runs on the caller's context. Its callers, markArticleForOffline and keepArticleForOffline,
    // invoke it inside withOuterScopeContext.
    private fun addOfflineRow(id: NewsArticleIdentification, sectionUrl: URL) =
        database.statement(SqlStatements.articleOfflineInsertSql).run {
            bindString(1, id.publisherId)
            bindString(2, id.contentHash ?: "")
            bindString(3, sectionUrl.toString())

            execute()
        }

    // Adds the offline row for the section and then writes the current time in seconds to the
    // article's save time.
    public suspend fun markArticleForOffline(id: NewsArticleIdentification, sectionUrl: URL) {
        withOuterScopeContext(context) {
            addOfflineRow(id, sectionUrl)

            database.statement(SqlStatements.articleUpdateSaveTimeSql).run {
                bindLong(1, nowSeconds)
                bindString(2, id.publisherId)
                bindString(3, id.contentHash ?: "")

                execute()
            }
        }
    }

    // Asset bytes with their content type and an optional pixel size.
    public data class CachedAsset(
        val data: ByteArray,
        val contentType: String,
        val size: IntSize?,
    ) {
        /**
         * As with CachedArticle, the bytes are compared by content, not by array identity.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false

            other as CachedAsset

            if (!data.contentEquals(other.data)) return false
            if (contentType != other.contentType) return false
            if (size != other.size) return false

            return true
        }

        override fun hashCode(): Int {
            var result = data.contentHashCode()
            result = 31 * result + contentType.hashCode()
            result = 31 * result + (size?.hashCode() ?: 0)
            return result
        }
    }

    // Returns the first row matching the full URL string, or null when no row matches.
    public suspend fun asset(url: URL): CachedAsset? = withOuterScopeContext(context) {
        database.mapQuery(
            queryText = SqlStatements.assetReadSql,
            args = arrayOf(url.toString()),
            map = { cursor, _, _ ->
                CachedAsset(
                    data = cursor.getBlob(0),
                    contentType = cursor.getString(1),
                    size = if (cursor.isNull(2) || cursor.isNull(3)) {
                        // A size is reported only when both width and height columns are non-null.
                        null
                    } else {
                        IntSize(
                            cursor.getInt(2),
                            cursor.getInt(3),
                        )
                    }
                )
            }
        ).firstOrNull()
    }

    // Matches on the URL with its query removed and returns the asset with the largest area. For
    // example, candidates of 100x50 (5000) and 80x80 (6400) yield the 80x80 one.
    public suspend fun largestAssetIgnoringQueryParameters(url: URL): CachedAsset? = withOuterScopeContext(context) {
        database.mapQuery(
            queryText = SqlStatements.assetReadWithoutQueryParametersSql,
            args = arrayOf(url.stringWithoutQuery()),
            map = { cursor, _, _ ->
                CachedAsset(
                    data = cursor.getBlob(0),
                    contentType = cursor.getString(1),
                    size = if (cursor.isNull(2) || cursor.isNull(3)) {
                        null
                    } else {
                        IntSize(
                            cursor.getInt(2),
                            cursor.getInt(3),
                        )
                    }
                )
            }
        ).sortedBy { item ->
            val size = item.size
            when (size) {
                // sortedBy is stable, so among equal areas the one that came later in query order
                // is chosen by lastOrNull, and an empty result gives null.
                null -> -1 // Assets without a size rank below any sized asset
                else -> size.width * size.height
            }
        }.lastOrNull()
    }

    // Writes the asset row and its link to the article in one transaction, so either both rows are
    // written or neither is.
    public suspend fun saveAsset(articleId: NewsArticleIdentification, assetUrl: URL, contentType: String, imageSize: IntSize?, data: ByteArray): Unit = withOuterScopeContext(context) {
        database.transaction {
            val stringUrl = assetUrl.toString()
            val withoutQuery = assetUrl.stringWithoutQuery()

            // Store the asset
            database.statement(SqlStatements.assetInsertSql).apply {
                bindString(1, stringUrl)
                // The query-free form is stored next to the full URL so
                // largestAssetIgnoringQueryParameters can match on it.
                bindString(2, withoutQuery)
                bindString(3, contentType)
                if (imageSize != null) {
                    bindLong(4, imageSize.width.toLong())
                    bindLong(5, imageSize.height.toLong())
                } else {
                    // Width and height are both null or both set, which is what the readers check
                    // for.
                    bindNull(4)
                    bindNull(5)
                }
                bindBlob(6, data)

                execute()
            }

            // Connect the article to the resource
            database.statement(SqlStatements.assetMappingInsertSql).apply {
                bindString(1, articleId.publisherId)
                bindString(2, articleId.contentHash ?: "")
                bindString(3, stringUrl)

                execute()
            }
        }
    }

    // Not a suspend function, so it runs on the caller's thread and not on the class's context.
    public fun create() { database.create() }

    public suspend fun deleteOrphanedArticles(): Unit = withOuterScopeContext(context) {
        // The deletion binds the current time in seconds, taken from the same clock that stamps
        // save times, and the orphaned-asset cleanup follows in the same transaction.
        database.transaction { sqliteDatabase ->
            database.statement(SqlStatements.articleDeleteOrphanedSql).apply {
                bindLong(1, nowSeconds)
                execute()
            }
            sqliteDatabase.execSQL(SqlStatements.deleteOrphanedAssetsSql)
        }
    }

    public suspend fun deleteUnknownSectionReferences(newsFeedUrls: Collection<URL>): Unit = withOuterScopeContext(context) {
        // Loads every known feed URL into a working table, filters section references against it,
        // and drops the table, all before the transaction ends.
        database.transaction { sqliteDatabase ->
            sqliteDatabase.execSQL(SqlStatements.sectionFeedUrlTableDefinition)

            val statement = database.statement(SqlStatements.sectionFeedUrlsInsertSql)
            newsFeedUrls.forEach { url ->
                statement.clearBindings()
                statement.bindString(1, url.toString())
                statement.execute()
            }

            sqliteDatabase.execSQL(SqlStatements.sectionFeedUrlFilterSql)
            sqliteDatabase.execSQL(SqlStatements.sectionFeedUrlsTableDrop)
        }
    }

    public suspend fun unmarkOffline(
        sectionUrl: URL,
        articlesNotIn: Collection<NewsArticleIdentification>,
    ) : Unit = withOuterScopeContext(context) {
        // Despite its name, articlesNotIn holds the ids to keep offline for this section.
        database.transaction { sqliteDatabase ->
            // We'll create a temporary collection of the article IDs we want to keep
            // available offline. Create the table for storing that.
            sqliteDatabase.execSQL(SqlStatements.sectionFeedIdsTableDefinition)

            // Populate the table with the IDs which we want to keep offline.
            database.statement(SqlStatements.sectionFeedIdsInsertSql).run {
                articlesNotIn.forEach { id ->
                    clearBindings()
                    bindString(1, id.publisherId)
                    bindString(2, id.contentHash ?: "")

                    execute()
                }
            }

            // Mark articles as not available offline if they match the URL we got and
            // they are not in the table of excepted IDs.
            database.statement(SqlStatements.articleUnmarkOfflineSql).run {
                bindString(1, sectionUrl.toString())

                execute()
            }

            // Delete temporary table.
            sqliteDatabase.execSQL(SqlStatements.sectionFeedIdsTableDropSql)
        }
    }

    // Read directly from the database without going through the class's context.
    public val fileSize: Long? get() = database.getFileSize()

    // Stores the article bytes with the current save time first and then adds the offline row for
    // the section, reusing the same id.
    public suspend fun keepArticleForOffline(id: NewsArticleIdentification, sectionUrl: URL, article: ByteArray): Unit = withOuterScopeContext(context) {
        database.statement(SqlStatements.articleSaveSql).run {
            bindString(1, id.publisherId)
            bindString(2, id.contentHash ?: "")
            bindLong(3, nowSeconds)
            bindBlob(4, article)

            execute()

            addOfflineRow(id, sectionUrl)
        }
    }

    // A null content hash means "latest version". With a hash, the exact version is read, and any
    // query failure yields null.
    public suspend fun readArticle(id: NewsArticleIdentification): CachedArticle? = withOuterScopeContext(context) {
        // Without a content hash, fall back to the latest cached version.
        val contentHash = id.contentHash ?: return@withOuterScopeContext readArticle(id.publisherId)

        database.statement(SqlStatements.articleReadSql).run {
            bindString(1, id.publisherId)
            bindString(2, contentHash)

            try {
                CachedArticle(
                    id   = id,
                    data = simpleQueryForBlob(),
                )
            } catch (e: Throwable) {
                null
            }
        }
    }

    // Milliseconds are truncated to whole seconds. For example, 12_345_678 ms becomes 12_345.
    private val nowSeconds: Long get() = clock().time / 1000

    /**
     * The cached article parsed the way networking parses a downloaded one, or null when it is not
     * cached or can't be parsed.
     */
    internal suspend fun cachedArticleRequest(publisherId: String, contentHash: String?, networking: NewsNetworking): NewsNetworkingArticleData? =
        readArticle(NewsArticleIdentification(publisherId, contentHash))?.let { cached ->
            try {
                networking.parseArticle(cached.data)
            } catch (e: Exception) {
                // Only Exception is caught: a parse failure is logged and reported as a cache
                // miss.
                Log.warn(e)
                null
            }
        }

    /** Same as cachedArticleRequest; used where the article's HTML or assets are served. */
    internal suspend fun cachedArticleContentRequest(publisherId: String, contentHash: String?, networking: NewsNetworking): NewsNetworkingArticleData? =
        cachedArticleRequest(publisherId, contentHash, networking)

    // Looks up by the full URL only, without the query-free fallback.
    public suspend fun cachedAssetRequest(url: URL): CachedAsset? = asset(url)
}
