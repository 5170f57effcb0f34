package fi.selbenix.common.appconfig

import android.content.SharedPreferences
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.interfaces.UrlDownloadFactory
import fi.selbenix.common.networking.EtagDownload
import fi.selbenix.common.networking.NetworkStateProvider
import java.net.URL

/**
 * Fetches the app configuration from [url] with the ETag of the stored one and keeps a new one in
 * [appconfigStore]. The callback runs on the main thread.
 */
class AppconfigDownload<T : SdkConfig>(
    url: URL,
    downloadFactory: UrlDownloadFactory,
    downloadQueue: IUrlDownloadQueue,
    private val appconfigStore: AppconfigStore<T>,
    preferences: SharedPreferences,
    networkStateProvider: NetworkStateProvider,
) {
    private val etagDownload = EtagDownload(url, downloadFactory, downloadQueue, preferences, "appconfig_etag", networkStateProvider)

    fun download(callback: (EtagDownload.Result) -> Unit) {
        // Without a stored config a 304 would leave nothing to use, so the ETag is only sent
        // alongside one.
        val hasConfig = appconfigStore.getAppconfig() != null
        etagDownload.download(useEtag = hasConfig, accept = { appconfigStore.store(String(it, Charsets.UTF_8)) }, callback = callback)
    }
}
