package fi.selbenix.editions.reader.editions

import android.os.Parcelable
import fi.selbenix.editions.reader.model.IssueFileSource
import fi.selbenix.editions.reader.model.ReaderTemporaryAPI
import java.io.InputStream
import kotlinx.parcelize.Parcelize

/**
 * Where a page's files are in the issue package: the page description (MDF), its bitmap and text
 * stores, and its thumbnail. A missing file gives a null stream.
 */
@OptIn(ReaderTemporaryAPI::class)
@Parcelize
data class EditionPageFilePaths(
    val fileSource: IssueFileSource,
    val mdfPath: String,
    val bitmapStorePath: String,
    val textStorePath: String,
    val thumbnailPath: String,
) : Parcelable {
    private fun stream(path: String): InputStream? = if (fileSource.fileExists(path)) fileSource.fileStream(path) else null

    fun mdfStream(): InputStream? = stream(mdfPath)
    fun bitmapStoreStream(): InputStream? = stream(bitmapStorePath)
    fun textStoreStream(): InputStream? = stream(textStorePath)
    fun thumbnailStream(): InputStream? = stream(thumbnailPath)
}
