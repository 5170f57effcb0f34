package fi.selbenix.editions

import java.util.Date
import java.util.UUID

/** An edition whose package is on disk and ready to be opened. */
data class DownloadedEdition(val edition: Edition, val downloadDate: Date?)

interface DownloadedEditionsProvider {
    fun downloadedEditions(): List<DownloadedEdition>
    fun isEditionDownloaded(id: UUID): Boolean
}

interface DownloadedEditionsManager {
    /** Removes the edition's files; [completion] gets true when nothing of it is left on disk. */
    fun deleteEdition(id: UUID, completion: (Boolean) -> Unit)
}
