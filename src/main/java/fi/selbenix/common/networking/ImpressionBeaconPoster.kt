package fi.selbenix.common.networking

import fi.selbenix.common.Log
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.urldownload.URLDownload

/** Tells ad and article impression beacons that an item was shown. */
fun interface ImpressionBeaconPoster {
    fun postToBeacons(beacons: Collection<String>)

    companion object {
        /** Each beacon URL gets one GET through [queue]; the answers are only logged. */
        fun makeURLDownloading(queue: IUrlDownloadQueue) = ImpressionBeaconPoster { beacons ->
            beacons.forEach { beacon ->
                val url = URLDownload.getUrlFromString(beacon) ?: return@forEach
                val download = queue.getUrlDownloadFactory().downloadToMemory(url)
                download.setListener(object : URLDownload.Listener() {
                    override fun onCompletion(download: URLDownload, success: Boolean, exception: Exception?) {
                        Log.debug { "Impression beacon $url: ${download.httpStatusCode} $exception" }
                    }
                })
                queue.queueDownload(download)
            }
        }
    }
}
