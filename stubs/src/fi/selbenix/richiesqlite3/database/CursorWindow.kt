// Stand-in for richiesqlite3's CursorWindow (its SQLite build is not served for this JVM): the
// platform android.database.CursorWindow with the given size.
package fi.selbenix.richiesqlite3.database

class CursorWindow(name: String, sizeBytes: Int) : android.database.CursorWindow(name, sizeBytes.toLong())
