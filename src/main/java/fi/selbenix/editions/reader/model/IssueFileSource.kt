/*
 * Gives access to an issue's files by relative path, read either from a tar index when one is
 * given or from the issue contents directory. The same path works for both the existence check and
 * stream opening.
 */
package fi.selbenix.editions.reader.model

import android.os.Parcelable
import fi.selbenix.editions.reader.loading.TarIndex
import kotlinx.parcelize.Parcelize
import java.io.File
import java.io.FileInputStream
import java.io.InputStream

@ReaderTemporaryAPI
@Parcelize
class IssueFileSource @JvmOverloads constructor(
    val issueContentsDir: File,
    private val tarIndex: TarIndex? = null
) : Parcelable {

    fun fileExists(filePath: String): Boolean {
        return if (tarIndex != null) {
            tarIndex.entries[filePath] != null
        } else {
            issueContentsDir.resolve(filePath).exists()
        }
    }

    /**
     * With a tar index, a path missing from its entries yields null. Without one, a
     * FileInputStream is opened directly, so a missing file throws FileNotFoundException rather
     * than returning null.
     */
    fun fileStream(filePath: String): InputStream? {
        return if (tarIndex != null) {
            val entry = tarIndex.entries[filePath] ?: return null
            tarIndex.entryStream(entry)
        } else {
            val file = issueContentsDir.resolve(filePath)
            FileInputStream(file)
        }
    }
}
