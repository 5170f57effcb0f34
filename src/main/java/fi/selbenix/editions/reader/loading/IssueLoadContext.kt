/*
 * Runs one issue load as a chain of callbacks. start walks the two parts (issue tar at position 0,
 * cover tar at 1), skips any part already complete on disk, and downloads the rest one at a time
 * through an IssueDownload whose success callback moves on to the next part. After the last part,
 * the disk work moves from the main thread to fsExecutor, which builds and saves the index and
 * unpacks the cover, and the outcome is posted back through mainHandler. cancel sets a flag that
 * the later steps check, so a cancelled load starts no further part and reports no final result.
 */
package fi.selbenix.editions.reader.loading

import android.os.Handler
import android.os.Looper
import android.os.Parcel
import fi.selbenix.ads.AdManager
import fi.selbenix.common.Log
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.editions.reader.TarKeyStore
import fi.selbenix.editions.reader.rendering.RuleEngine
import java.io.File
import java.net.URL
import java.util.concurrent.Executor

/**
 * Loads one issue: downloads the issue and cover tars (each into its partial file, renamed when
 * complete), then prepares the issue for presentation by indexing the (decrypted) issue tar and
 * unpacking the cover tar next to it. The index is saved to [indexFile] through [tempIndexFile].
 */
internal class IssueLoadContext(
    private val ruleEngine: RuleEngine,
    private val adManager: AdManager?,
    private val issueID: String,
    issueURL: URL,
    issueContentLength: Long,
    private val issueVersion: Int,
    issueTarComplete: Boolean,
    coverURL: URL,
    coverContentLength: Long,
    private val coverVersion: Int,
    coverTarComplete: Boolean,
    private val issueTarFile: File,
    private val coverTarFile: File,
    issueTarPartialFile: File,
    coverTarPartialFile: File,
    private val indexFile: File,
    private val tempIndexFile: File,
    private val downloadQueue: IUrlDownloadQueue,
    private val fsExecutor: Executor,
    private val infoLoadListener: CommonBitmapManagerInfoLoadListener,
    private val tarKeyStore: TarKeyStore,
) {
    private class Part(val url: URL, val length: Long, val partialFile: File, val file: File, val complete: Boolean)

    private val parts = listOf(
        Part(issueURL, issueContentLength, issueTarPartialFile, issueTarFile, issueTarComplete),
        Part(coverURL, coverContentLength, coverTarPartialFile, coverTarFile, coverTarComplete),
    )
    /**
     * Unknown or negative lengths add 0, so an issue of 5000000 bytes and a cover of -1 give a
     * total of 5000000.
     */
    private val totalBytes = parts.sumOf { maxOf(it.length, 0L) }
    private val mainHandler = Handler(Looper.getMainLooper())
    private var currentDownload: IssueDownload? = null
    /**
     * Checked before each part starts and again inside each posted result, so after cancel no new
     * part begins and neither issueLoadFinished nor issueLoadFailed comes from the preparation
     * step.
     */
    private var cancelled = false

    fun start() = downloadPart(0, 0L)

    fun cancel() {
        cancelled = true
        currentDownload?.cancel()
        currentDownload = null
    }

    /**
     * bytesBefore is the size of the parts already on disk, so progress keeps counting across
     * parts. A part skipped as complete adds its real file length, not its announced one.
     */
    private fun downloadPart(position: Int, bytesBefore: Long) {
        if (cancelled) return
        val part = parts.getOrNull(position) ?: return prepareForPresentation()
        if (part.complete && part.file.exists()) {
            return downloadPart(position + 1, bytesBefore + part.file.length())
        }
        part.file.parentFile?.mkdirs()
        // Any leftover partial file is removed, so every download starts from zero bytes.
        part.partialFile.delete()
        val download = IssueDownload(downloadQueue, fsExecutor, part.url, part.partialFile, part.length)
        download.setListener(object : IssueDownload.Listener() {
            override fun issueDownloadBytesReceived(issueDownload: IssueDownload, totalReceived: Long, maxSize: Long) {
                infoLoadListener.issueLoadProgress(bytesBefore + totalReceived, totalBytes, false)
            }

            override fun issueDownloadDidFailWithError(issueDownload: IssueDownload, exception: Exception) {
                currentDownload = null
                infoLoadListener.issueLoadFailed(exception)
            }

            override fun issueDownloadDidSucceed(issueDownload: IssueDownload) {
                currentDownload = null
                // The tar appears under its final name only once it has been fully received. A
                // failed rename ends the load as a failure and stops the chain.
                if (!part.partialFile.renameTo(part.file)) {
                    infoLoadListener.issueLoadFailed(DownloadErrorException("Could not move ${part.partialFile}"))
                    return
                }
                downloadPart(position + 1, bytesBefore + part.file.length())
            }
        })
        currentDownload = download
        download.startDownload()
    }

    private fun prepareForPresentation() {
        // Progress is reported as full, with the preparing flag set, before the disk work begins.
        infoLoadListener.issueLoadProgress(totalBytes, totalBytes, true)
        fsExecutor.execute {
            try {
                val index = indexIssue()
                mainHandler.post { if (!cancelled) infoLoadListener.issueLoadFinished(index) }
            } catch (e: Exception) {
                Log.error(e)
                mainHandler.post { if (!cancelled) infoLoadListener.issueLoadFailed(e) }
            }
        }
    }

    private fun indexIssue(): TarIndex {
        val keys = tarKeyStore.get(issueID)
        // Without stored keys the tar is indexed with a null key and iv.
        val index = TarIndex.create(issueTarFile, keys?.key, keys?.iv)
        // A package without the manifest entry throws here, and the catch in
        // prepareForPresentation reports it as a failed load.
        if (!ruleEngine.isPresentable(index)) {
            throw DownloadErrorException("Issue $issueID package has no ${RuleEngine.MANIFEST_PATH}")
        }
        // The index is written whole to the temporary file and then renamed over indexFile. It is
        // saved before the cover is unpacked, so a failing extraction still leaves the index on
        // disk while the load is reported as failed.
        writeIndex(index, tempIndexFile)
        tempIndexFile.renameTo(indexFile)
        TarIndex.create(coverTarFile, null, null).extract(File(issueTarFile.parentFile, COVER_DIRECTORY).apply { mkdirs() })
        return index
    }

    companion object {
        const val COVER_DIRECTORY = "cover"

        fun writeIndex(index: TarIndex, file: File) {
            val parcel = Parcel.obtain()
            try {
                index.writeToParcel(parcel, 0)
                file.writeBytes(parcel.marshall())
            } finally {
                parcel.recycle()
            }
        }

        /** The saved index, or null when there is none that can be read. */
        fun readIndex(file: File): TarIndex? {
            if (!file.exists()) return null
            val parcel = Parcel.obtain()
            // A missing file gives null without a warning. Any failure while reading or parsing
            // gives null after a warning.
            return try {
                val bytes = file.readBytes()
                parcel.unmarshall(bytes, 0, bytes.size)
                // unmarshall leaves the position at the end of the data; rewinding it lets
                // createFromParcel read from the start.
                parcel.setDataPosition(0)
                TarIndex.CREATOR.createFromParcel(parcel)
            } catch (e: Exception) {
                Log.warn("Unreadable issue index $file: $e")
                null
            } finally {
                parcel.recycle()
            }
        }
    }
}
