// Stand-in for richiesqlite3's SQLiteStatement (its SQLite build is not served for this JVM): a
// platform android.database.sqlite.SQLiteStatement; the blob query runs the same SQL with the same
// bindings as a cursor.
package fi.selbenix.richiesqlite3.database.sqlite

import android.database.sqlite.SQLiteCursorDriver
import android.database.sqlite.SQLiteDoneException
import android.database.sqlite.SQLiteQuery

class SQLiteStatement internal constructor(private val database: SQLiteDatabase, private val sql: String) {
    private val statement = database.database.compileStatement(sql)
    private val bindings = mutableMapOf<Int, Any?>()

    fun bindString(index: Int, value: String) {
        statement.bindString(index, value)
        bindings[index] = value
    }

    fun bindLong(index: Int, value: Long) {
        statement.bindLong(index, value)
        bindings[index] = value
    }

    fun bindBlob(index: Int, value: ByteArray) {
        statement.bindBlob(index, value)
        bindings[index] = value
    }

    fun bindNull(index: Int) {
        statement.bindNull(index)
        bindings[index] = null
    }

    fun clearBindings() {
        statement.clearBindings()
        bindings.clear()
    }

    fun execute() {
        statement.execute()
    }

    fun simpleQueryForLong(): Long = statement.simpleQueryForLong()

    fun simpleQueryForString(): String? = statement.simpleQueryForString()

    /** The first column of the first row; throws SQLiteDoneException when there is no row. */
    fun simpleQueryForBlob(): ByteArray {
        val factory = android.database.sqlite.SQLiteDatabase.CursorFactory { _, driver: SQLiteCursorDriver, editTable, query: SQLiteQuery ->
            for ((index, value) in bindings) {
                when (value) {
                    null -> query.bindNull(index)
                    is String -> query.bindString(index, value)
                    is Long -> query.bindLong(index, value)
                    is ByteArray -> query.bindBlob(index, value)
                }
            }
            SQLiteCursor(driver, editTable, query)
        }
        database.database.rawQueryWithFactory(factory, sql, null, "").use { cursor ->
            if (!cursor.moveToFirst()) {
                throw SQLiteDoneException()
            }
            return cursor.getBlob(0)
        }
    }
}
