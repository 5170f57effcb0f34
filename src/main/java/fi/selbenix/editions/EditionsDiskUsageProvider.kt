/*
 * Reports disk usage of downloaded editions, per edition or in total, through callbacks.
 */
package fi.selbenix.editions

import java.util.UUID

interface EditionsDiskUsageProvider {
    fun diskUsageByDownloadedEdition(editionId: UUID, callback: (Long) -> Unit)
    fun totalDiskUsageByDownloadedEditionsInBytes(callback: (Long) -> Unit)
}
