/*
 * Wraps an SQLite database for the news cache, opened from a file or held in memory. create()
 * builds the tables and indexes. Reads go through cursor or mapQuery. Writes use compiled
 * statements from statement() or run inside transaction().
 */
package fi.selbenix.maggio.library.news.cache

import android.database.Cursor
import fi.selbenix.richiesqlite3.database.CursorWindow
import fi.selbenix.richiesqlite3.database.sqlite.SQLiteCursor
import fi.selbenix.richiesqlite3.database.sqlite.SQLiteDatabase
import fi.selbenix.richiesqlite3.database.sqlite.SQLiteStatement
import java.io.File

class NewsCacheDatabase(location: Location) {
    sealed interface Location {
        data class DatabaseFile(val file: File) : Location
        data object Memory : Location
    }

    private val database: SQLiteDatabase
    /**
     * This is null for the in-memory location, so getFileSize returns null there.
     */
    private val databaseFile: File? = (location as? Location.DatabaseFile)?.file
    private val statementCache = mutableMapOf<String, SQLiteStatement>()

    init {
        val path = when (location) {
            is Location.DatabaseFile -> location.file.absolutePath
            // ":memory:" is SQLite's name for a private in-memory database that is discarded when
            // it is closed.
            Location.Memory -> ":memory:"
        }

        database =
            SQLiteDatabase.openDatabase(
                path,
                null,
                6)
    }

    fun create() {
        database.execSQL(SqlStatements.enableForeignKeys)
        database.withTransaction {
            database.execSQL(SqlStatements.articleTableDefinition)
            database.execSQL(SqlStatements.articleOfflineTableDefinition)
            database.execSQL(SqlStatements.articleOfflineArticleIdIndexDefinition)
            database.execSQL(SqlStatements.assetTableDefinition)
            database.execSQL(SqlStatements.articleToAssetTableDefinition)
            database.execSQL(SqlStatements.articleToAssetUrlIndexDefinition)
            database.execSQL(SqlStatements.articleToAssetArticleIdIndexDefinition)
        }
    }

    fun <T> cursor(statement: String, selectionArgs: Array<String>, block: (Cursor) -> T): T {
        val cursor = database.rawQuery(statement, selectionArgs)

        (cursor as? SQLiteCursor)?.window = CursorWindow("NewsCacheWindow", 16 * 1024 * 1024)

        // block receives the cursor already on the first row. With no rows, the cursor sits after
        // the end, so block must check its position before reading.
        cursor.moveToNext()
        val result = block(cursor)
        cursor.close()
        return result
    }

    /**
     * Runs the query and maps every row; map gets the cursor on the row, the row's index and the
     * row count.
     */
    fun <T> mapQuery(queryText: String, args: Array<String>, map: (Cursor, Int, Int) -> T): List<T> {
        val cursor = database.rawQuery(queryText, args)
        (cursor as? SQLiteCursor)?.window = CursorWindow("NewsCacheWindow", 16 * 1024 * 1024)
        return cursor.use {
            val count = it.count
            val result = ArrayList<T>(count)
            while (it.moveToNext()) {
                // position is the 0-based row index. For example, with 3 rows, map is called with
                // (0, 3), (1, 3) and (2, 3).
                result.add(map(it, it.position, count))
            }
            result
        }
    }

    fun getFileSize(): Long? = databaseFile?.length()

    /**
     * Each compiled statement is cached by its SQL text and reused. Because the same object is
     * returned every time, callers must not hold two uses of the same text at once.
     */
    fun statement(statement: String): SQLiteStatement {
        val compiledStatement = statementCache.getOrPut(statement) {
            database.compileStatement(statement)
        }
        // Clearing the bindings means each caller starts with no arguments left over from a
        // previous use.
        compiledStatement.clearBindings()
        return compiledStatement
    }

    /**
     * block gets the raw database and runs inside one transaction.
     */
    fun transaction(block: (SQLiteDatabase) -> Unit) {
        database.withTransaction {
            block(database)
        }
    }

    fun vacuum() {
        // VACUUM rebuilds the database to reclaim free pages. SQLite refuses it inside an open
        // transaction.
        database.execSQL("VACUUM")
    }
}
