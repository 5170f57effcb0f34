/*
 * Downloads this app's config through an AppconfigDownload and reduces its result to a single
 * success flag for the caller. The download object is built once per updater, and every
 * updateAppConfig call goes through it.
 */
package fi.selbenix.editions.internal

import android.content.Context
import android.content.SharedPreferences
import fi.selbenix.common.appconfig.AppconfigDownload
import fi.selbenix.common.appconfig.AppconfigStore
import fi.selbenix.common.appconfig.SdkConfig
import fi.selbenix.common.appconfig.UrlProvider
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.interfaces.UrlDownloadFactory
import fi.selbenix.common.networking.EtagDownload
import fi.selbenix.common.networking.NetworkStateProvider

internal class AppConfigUpdater<T: SdkConfig>(
    context: Context,
    appId: String,
    downloadFactory: UrlDownloadFactory,
    downloadQueue: IUrlDownloadQueue,
    appconfigStore: AppconfigStore<T>,
    preferences: SharedPreferences,
    networkStateProvider: NetworkStateProvider) {

    /**
     * The URL is resolved from context and appId once, at construction, so later calls cannot
     * switch apps.
     */
    private val appconfigDownload = AppconfigDownload<T>(
        url = UrlProvider.appConfigUrl(context, appId),
        downloadFactory = downloadFactory,
        downloadQueue = downloadQueue,
        appconfigStore = appconfigStore,
        preferences = preferences,
        networkStateProvider = networkStateProvider
    )

    /**
     * Any result other than FAILED is reported as true.
     */
    fun updateAppConfig(callback: (Boolean) -> Unit): Unit = appconfigDownload.download {
        callback(it != EtagDownload.Result.FAILED)
    }
}
