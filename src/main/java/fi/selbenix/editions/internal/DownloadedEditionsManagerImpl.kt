/*
 * Deletes downloaded editions by passing the id to the issue downloader, then moves the result
 * onto the main executor. The downloader comes from a provider and may be absent, in which case
 * deletion reports failure.
 */
package fi.selbenix.editions.internal

import android.content.Context
import fi.selbenix.ads.AdManager
import fi.selbenix.common.promise.ProviderSingleWrapper
import fi.selbenix.editions.DownloadedEditionsManager
import fi.selbenix.editions.DownloadedEditionsProvider
import fi.selbenix.editions.internal.service.IssueDownloader
import java.util.UUID
import java.util.concurrent.Executor

/**
 * Deletes downloaded editions through the issue downloader, which owns the files and keys; the
 * completion runs on the main executor.
 */
internal class DownloadedEditionsManagerImpl(
    private val context: Context,
    private val downloadedEditionsProvider: DownloadedEditionsProvider,
    private val mainExecutor: Executor,
    private val adManagerProvider: ProviderSingleWrapper<AdManager>,
    private val issueDownloaderProvider: ProviderSingleWrapper<IssueDownloader?>,
) : DownloadedEditionsManager {
    override fun deleteEdition(id: UUID, completion: (Boolean) -> Unit) {
        val downloader = issueDownloaderProvider.get()
        // No downloader means nothing can be deleted, so false is reported; it still goes through
        // the main executor so callers see one callback thread on every path.
        if (downloader == null) {
            mainExecutor.execute { completion(false) }
            return
        }
        // The downloader's own callback thread is not relied on; the result is posted to the main
        // executor.
        downloader.deleteIssue(id) { deleted -> mainExecutor.execute { completion(deleted) } }
    }
}
