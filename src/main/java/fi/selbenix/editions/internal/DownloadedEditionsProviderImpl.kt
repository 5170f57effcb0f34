/*
 * Reads the on-disk edition map and exposes only entries marked ready for presentation, as
 * host-facing DownloadedEdition values.
 */
package fi.selbenix.editions.internal

import fi.selbenix.editions.DownloadedEdition
import fi.selbenix.editions.DownloadedEditionsProvider
import fi.selbenix.editions.internal.io.OnDiskEditionsProvider
import java.util.UUID

/** Editions on disk that are ready to be shown, newest download first. */
internal class DownloadedEditionsProviderImpl(
    internal val onDiskEditionsProvider: OnDiskEditionsProvider,
) : DownloadedEditionsProvider {
    /**
     * Half-downloaded or unpacked editions are skipped; a null downloadDate counts as smallest, so
     * such editions come last.
     */
    override fun downloadedEditions(): List<DownloadedEdition> =
        onDiskEditionsProvider.onDiskEditions.values
            .filter { it.isReadyToBePreparedForPresentation }
            .sortedByDescending { it.downloadDate }
            .map { DownloadedEdition(it.edition, it.downloadDate) }

    /**
     * Unknown ids and editions not yet ready both give false.
     */
    override fun isEditionDownloaded(id: UUID): Boolean =
        onDiskEditionsProvider.onDiskEditions[id]?.isReadyToBePreparedForPresentation == true
}
