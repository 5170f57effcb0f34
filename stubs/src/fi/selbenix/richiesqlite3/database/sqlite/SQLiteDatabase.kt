// Stand-in for richiesqlite3's SQLiteDatabase (a bundled-SQLite build not served for this JVM):
// hands every call on to android.database.sqlite.SQLiteDatabase.
package fi.selbenix.richiesqlite3.database.sqlite

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase.CursorFactory

import java.io.Closeable

class SQLiteDatabase private constructor(internal val database: android.database.sqlite.SQLiteDatabase) : Closeable {

    fun execSQL(sql: String) {
        database.execSQL(sql)
    }

    fun rawQuery(sql: String, selectionArgs: Array<String>?): Cursor = database.rawQuery(sql, selectionArgs)

    fun query(sql: String): Cursor = rawQuery(sql, null)

    fun compileStatement(sql: String): SQLiteStatement = SQLiteStatement(this, sql)

    /** Runs [block] in a transaction that is committed when it returns and rolled back when it throws. */
    fun <T> withTransaction(block: () -> T): T {
        database.beginTransaction()
        try {
            val result = block()
            database.setTransactionSuccessful()
            return result
        } finally {
            database.endTransaction()
        }
    }

    override fun close() {
        database.close()
    }

    companion object {
        // sqlite3_open_v2 flags
        const val OPEN_READWRITE = 2
        const val OPEN_CREATE = 4

        @JvmStatic
        fun openDatabase(path: String, factory: CursorFactory?, flags: Int): SQLiteDatabase {
            var androidFlags = if (flags and OPEN_READWRITE != 0) {
                android.database.sqlite.SQLiteDatabase.OPEN_READWRITE
            } else {
                android.database.sqlite.SQLiteDatabase.OPEN_READONLY
            }
            if (flags and OPEN_CREATE != 0) {
                androidFlags = androidFlags or android.database.sqlite.SQLiteDatabase.CREATE_IF_NECESSARY
            }
            return SQLiteDatabase(
                android.database.sqlite.SQLiteDatabase.openDatabase(path, factory ?: SQLiteCursor.factory, androidFlags)
            )
        }

        @JvmStatic
        fun openOrCreateDatabase(path: String, factory: CursorFactory?): SQLiteDatabase =
            openDatabase(path, factory, OPEN_READWRITE or OPEN_CREATE)
    }
}
