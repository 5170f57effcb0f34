package fi.selbenix

import fi.selbenix.common.appconfig.SdkConfig
import fi.selbenix.common.networking.EtagDownload
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * Resumes [continuation] with the stored appconfig once the download has finished. A failed
 * download still succeeds when an earlier config is stored; without one the continuation fails.
 */
internal class AppconfigDownloadCallback(
    private val factory: SdkFactory,
    private val continuation: Continuation<SdkConfig>,
) : (EtagDownload.Result) -> Unit {
    private var resumed = false

    override fun invoke(result: EtagDownload.Result) {
        if (resumed) return
        resumed = true
        val config = factory.appconfigStore.getAppconfig()
        when {
            config != null -> continuation.resume(config)
            result == EtagDownload.Result.FAILED ->
                continuation.resumeWithException(IllegalStateException("Appconfig download failed"))
            else -> continuation.resumeWithException(IllegalStateException("Appconfig not found"))
        }
    }
}
