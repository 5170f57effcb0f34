/*
 * Holds the SQL text NewsCache runs on the cache. The stored tables hold articles, per-section
 * offline marks, assets and article-to-asset links. Two TEMP tables carry the current section list
 * and one section's current article ids into the cleanup statements. Articles are keyed by
 * publisher id and content hash, so each version of an article is its own row, and save_time picks
 * the newest. Cleanup works in layers: marks go when a section or an article drops out, unmarked
 * articles go by age, and then assets that no article maps to go.
 */
package fi.selbenix.maggio.library.news.cache

/**
 * The schema of the offline news cache and the SQL NewsCache runs on it. A missing content hash is
 * stored as "". Offline marks and asset mappings go away with their article (foreign keys with
 * ON DELETE CASCADE).
 */
internal object SqlStatements {
    /**
     * SQLite leaves foreign keys off on each connection by default; without this the ON DELETE
     * CASCADE rules below do nothing.
     */
    const val enableForeignKeys = "PRAGMA foreign_keys = ON"

    const val articleTableDefinition = """CREATE TABLE IF NOT EXISTS article (
        publisher_id TEXT NOT NULL, content_hash TEXT NOT NULL, save_time INTEGER NOT NULL, data BLOB NOT NULL,
        PRIMARY KEY (publisher_id, content_hash))"""
    const val articleOfflineTableDefinition = """CREATE TABLE IF NOT EXISTS article_offline (
        publisher_id TEXT NOT NULL, content_hash TEXT NOT NULL, section_url TEXT NOT NULL,
        PRIMARY KEY (publisher_id, content_hash, section_url),
        FOREIGN KEY (publisher_id, content_hash) REFERENCES article (publisher_id, content_hash) ON DELETE CASCADE)"""
    /**
     * Serves lookups of marks by article id, as the cascade from article does.
     */
    const val articleOfflineArticleIdIndexDefinition =
        "CREATE INDEX IF NOT EXISTS article_offline_article_id ON article_offline (publisher_id, content_hash)"
    /**
     * Keyed by the full URL. url_without_query lets a request with other query parameters still
     * find the asset; width and height may be null.
     */
    const val assetTableDefinition = """CREATE TABLE IF NOT EXISTS asset (
        url TEXT NOT NULL PRIMARY KEY, url_without_query TEXT NOT NULL, content_type TEXT NOT NULL,
        width INTEGER, height INTEGER, data BLOB NOT NULL)"""
    const val articleToAssetTableDefinition = """CREATE TABLE IF NOT EXISTS article_asset (
        publisher_id TEXT NOT NULL, content_hash TEXT NOT NULL, url TEXT NOT NULL,
        PRIMARY KEY (publisher_id, content_hash, url),
        FOREIGN KEY (publisher_id, content_hash) REFERENCES article (publisher_id, content_hash) ON DELETE CASCADE)"""
    /**
     * Lets deleteOrphanedAssetsSql find a mapping by url alone, which the primary key cannot serve
     * because it starts with the article id.
     */
    const val articleToAssetUrlIndexDefinition = "CREATE INDEX IF NOT EXISTS article_asset_url ON article_asset (url)"
    const val articleToAssetArticleIdIndexDefinition =
        "CREATE INDEX IF NOT EXISTS article_asset_article_id ON article_asset (publisher_id, content_hash)"

    /**
     * The newest stored version of an article is the content hash with the latest save_time; an
     * unknown publisher id gives no row.
     */
    const val articleLatestVersionContentHashReadSql =
        "SELECT content_hash FROM article WHERE publisher_id = ? ORDER BY save_time DESC LIMIT 1"
    const val articleContainsSql = "SELECT COUNT(*) FROM article WHERE publisher_id = ? AND content_hash = ?"
    const val articleReadSql = "SELECT data FROM article WHERE publisher_id = ? AND content_hash = ?"
    /**
     * Saving the same version again replaces its data and refreshes save_time instead of failing
     * on the primary key.
     */
    const val articleSaveSql = """INSERT INTO article (publisher_id, content_hash, save_time, data) VALUES (?, ?, ?, ?)
        ON CONFLICT (publisher_id, content_hash) DO UPDATE SET save_time = excluded.save_time, data = excluded.data"""
    /**
     * OR IGNORE makes marking an article for a section it is already marked for a no-op.
     */
    const val articleOfflineInsertSql =
        "INSERT OR IGNORE INTO article_offline (publisher_id, content_hash, section_url) VALUES (?, ?, ?)"
    const val articleUpdateSaveTimeSql = "UPDATE article SET save_time = ? WHERE publisher_id = ? AND content_hash = ?"
    /**
     * Removes a section's marks for articles missing from section_feed_ids, so that temp table
     * must first be filled with the section's current ids.
     */
    const val articleUnmarkOfflineSql = """DELETE FROM article_offline WHERE section_url = ? AND NOT EXISTS (
        SELECT 1 FROM section_feed_ids s WHERE s.publisher_id = article_offline.publisher_id AND s.content_hash = article_offline.content_hash)"""
    /** Articles no section keeps offline, saved at or before the bound time (seconds). */
    const val articleDeleteOrphanedSql = """DELETE FROM article WHERE save_time <= ? AND NOT EXISTS (
        SELECT 1 FROM article_offline o WHERE o.publisher_id = article.publisher_id AND o.content_hash = article.content_hash)"""
    /**
     * Meant to run after articles are deleted: the cascade has removed their mappings, leaving
     * assets that no remaining article refers to.
     */
    const val deleteOrphanedAssetsSql = "DELETE FROM asset WHERE NOT EXISTS (SELECT 1 FROM article_asset m WHERE m.url = asset.url)"

    const val assetReadSql = "SELECT data, content_type, width, height FROM asset WHERE url = ?"
    /**
     * Several assets can share a URL without its query, and no ORDER BY decides which of them
     * comes first.
     */
    const val assetReadWithoutQueryParametersSql = "SELECT data, content_type, width, height FROM asset WHERE url_without_query = ?"
    const val assetInsertSql = """INSERT INTO asset (url, url_without_query, content_type, width, height, data) VALUES (?, ?, ?, ?, ?, ?)
        ON CONFLICT (url) DO UPDATE SET url_without_query = excluded.url_without_query, content_type = excluded.content_type,
        width = excluded.width, height = excluded.height, data = excluded.data"""
    const val assetMappingInsertSql = "INSERT OR IGNORE INTO article_asset (publisher_id, content_hash, url) VALUES (?, ?, ?)"

    /**
     * TEMP tables exist only for the connection and are not written to the cache file.
     */
    const val sectionFeedUrlTableDefinition = "CREATE TEMP TABLE IF NOT EXISTS section_feed_url (url TEXT NOT NULL PRIMARY KEY)"
    const val sectionFeedUrlsInsertSql = "INSERT OR IGNORE INTO section_feed_url (url) VALUES (?)"
    /** Drops the offline marks of sections that are no longer configured. */
    const val sectionFeedUrlFilterSql = "DELETE FROM article_offline WHERE section_url NOT IN (SELECT url FROM section_feed_url)"
    /**
     * CREATE IF NOT EXISTS keeps old rows, so dropping the table stops one run's URLs from leaking
     * into the next run.
     */
    const val sectionFeedUrlsTableDrop = "DROP TABLE IF EXISTS section_feed_url"
    const val sectionFeedIdsTableDefinition =
        "CREATE TEMP TABLE IF NOT EXISTS section_feed_ids (publisher_id TEXT NOT NULL, content_hash TEXT NOT NULL)"
    /**
     * The table has no key, so duplicate ids are kept; inside NOT EXISTS they change nothing.
     */
    const val sectionFeedIdsInsertSql = "INSERT INTO section_feed_ids (publisher_id, content_hash) VALUES (?, ?)"
    const val sectionFeedIdsTableDropSql = "DROP TABLE IF EXISTS section_feed_ids"
}

/**
 * The delete depends on enableForeignKeys having run on the same connection for the cascades to
 * fire.
 */
internal object SchemaCommands {
    /** Deletes every article; their offline marks and asset mappings follow through the foreign keys. */
    fun produceDeleteAllSql(): String = "DELETE FROM article"
}
