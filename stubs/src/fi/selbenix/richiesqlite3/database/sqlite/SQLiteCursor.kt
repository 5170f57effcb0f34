// Stand-in for richiesqlite3's SQLiteCursor (its SQLite build is not served for this JVM): the
// platform android.database.sqlite.SQLiteCursor, made by the databases of this package.
package fi.selbenix.richiesqlite3.database.sqlite

import android.database.sqlite.SQLiteCursorDriver
import android.database.sqlite.SQLiteDatabase.CursorFactory
import android.database.sqlite.SQLiteQuery

class SQLiteCursor(driver: SQLiteCursorDriver, editTable: String?, query: SQLiteQuery) :
    android.database.sqlite.SQLiteCursor(driver, editTable, query) {

    internal companion object {
        val factory = CursorFactory { _, driver, editTable, query -> SQLiteCursor(driver, editTable, query) }
    }
}
