/*
 * Turns a UrlDownloadRequest into a Single through a supplied function, and narrows the result to
 * a File or Memory response. The companion make builds that function over an IUrlDownloadQueue.
 * Each subscription configures a URLDownload from the request, attaches a listener that emits the
 * result, and then enqueues the download. A shared cancelable reference connects the listener to
 * the dispose hook.
 */
package fi.selbenix.common.rx

import fi.selbenix.common.interfaces.Cancelable
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.common.urldownload.setContentType
import io.reactivex.Single

/**
 * Wraps [IUrlDownloadQueue.queueDownload] in Rx [Single]s that represent URL requests.
 *
 * Disposing a [Single] created by this wrapper cancels the underlying URLDownload.
 */
class UrlSingleFactory(
    private val make: (UrlDownloadRequest) -> Single<UrlDownloadResponse>,
) {
    /**
     * Throws IllegalArgumentException without a destination file. The cast depends on make
     * returning a File response for such requests, which the companion factory does.
     */
    fun makeFileSingle(request: UrlDownloadRequest): Single<UrlDownloadResponse.File> {
        require(request.destinationFile != null)
        return make(request).map { it as UrlDownloadResponse.File }
    }

    /**
     * A request that has a destinationFile yields a File response from the companion factory, so
     * this cast fails with ClassCastException.
     */
    fun makeMemorySingle(request: UrlDownloadRequest): Single<UrlDownloadResponse.Memory> =
        make(request).map { it as UrlDownloadResponse.Memory }

    companion object {
        fun make(queue: IUrlDownloadQueue): UrlSingleFactory = UrlSingleFactory { request ->
            Single.defer<UrlDownloadResponse> {
            // Holds the download only while it is in flight; completion clears it.
            var cancelable: Cancelable? = null
            Single.create<UrlDownloadResponse> { emitter ->
                val download = with(queue.urlDownloadFactory) {
                    // A non-null destinationFile selects a file download; the same test picks the
                    // response type in onCompletion.
                    request.destinationFile?.let {
                        downloadToFile(request.url, it)
                    } ?: downloadToMemory(request.url)
                }.apply {
                    requestMethod = request.method
                    request.headers?.forEach(::setRequestHeader)
                    // Each optional request field overrides the download's setting only when it is
                    // non-null.
                    request.contentType?.let { setContentType(it) }
                    request.bytesToUpload?.let { bytesToUpload = it }
                    request.timeoutInMilliseconds?.let { callTimeout = it }
                }
                download.listener = object : URLDownload.Listener() {
                    override fun onCompletion(download: URLDownload, success: Boolean, exception: Exception?) {
                        cancelable = null

                        // A Single that has already been disposed drops the result.
                        if (!emitter.isDisposed) {
                            if (success) {
                                emitter.onSuccess(
                                    when {
                                        request.destinationFile != null -> UrlDownloadResponse.File.make(download)
                                        else -> UrlDownloadResponse.Memory.make(download)
                                    }
                                )
                            } else {
                                // A failure that reports no exception gets a generic one naming
                                // the URL; either way it is wrapped in DownloadError.
                                val error = exception ?: Exception("Download failed: ${request.url}")
                                emitter.onError(DownloadError(request.url, error))
                            }
                        }
                    }
                }
                // Set before queueing, so a dispose after the download is enqueued can still
                // cancel it.
                cancelable = download
                queue.queueDownload(download, request.prioritized)
            }.doOnDispose {
                // This is a no-op after completion because onCompletion has already set cancelable
                // to null.
                cancelable?.cancel()
            }
            }
        }
    }
}
