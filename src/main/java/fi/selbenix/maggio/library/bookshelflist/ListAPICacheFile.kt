/*
 * Stores the list response as text in one file; reading gives null when the file is absent.
 */
package fi.selbenix.maggio.library.bookshelflist

import java.io.File

/** Keeps the last list response in a file. */
internal class ListAPICacheFile(private val file: File) : ListAPICachePersistence {
    override fun read(): String? = if (file.exists()) file.readText() else null

    override fun save(data: String) {
        // Creates missing parent directories so the first save can write.
        file.parentFile?.mkdirs()
        file.writeText(data)
    }

    override fun delete() {
        file.delete()
    }
}
