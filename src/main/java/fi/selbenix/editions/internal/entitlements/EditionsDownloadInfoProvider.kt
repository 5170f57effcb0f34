/*
 * Declares the source of an edition's DownloadInfo, fetched asynchronously by guid.
 */
package fi.selbenix.editions.internal.entitlements

import io.reactivex.Single

internal interface EditionsDownloadInfoProvider {
    fun downloadInfo(guid: String, isAvailableFree: Boolean): Single<DownloadInfo>
}
