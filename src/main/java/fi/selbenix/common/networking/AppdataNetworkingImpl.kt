/*
 * Serves as both the download factory and the queue: downloads are plain URLDownload objects, the
 * memory one built with a null file, and every queue call is forwarded to one URLDownloadQueue
 * named "AppdataNetworking" that is given this object as its factory. downloadToFile here always
 * returns a download, never null.
 */
package fi.selbenix.common.networking

import android.content.Context
import fi.selbenix.common.interfaces.AppdataNetworking
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.interfaces.UrlDownloadFactory
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.common.urldownload.URLDownloadQueue
import java.io.File
import java.net.URL

/** The SDK's shared downloads: plain URLDownloads run on one queue of their own. */
class AppdataNetworkingImpl(context: Context) : AppdataNetworking {
    private val queue: IUrlDownloadQueue = URLDownloadQueue("AppdataNetworking", context, this)

    override fun downloadToMemory(url: URL): URLDownload = URLDownload(url, null)

    override fun downloadToFile(url: URL, file: File): URLDownload? = URLDownload(url, file)

    override fun getUrlDownloadFactory(): UrlDownloadFactory = this

    override fun queueDownload(download: URLDownload) = queue.queueDownload(download)

    override fun queueDownload(download: URLDownload, prioritized: Boolean) = queue.queueDownload(download, prioritized)
}
