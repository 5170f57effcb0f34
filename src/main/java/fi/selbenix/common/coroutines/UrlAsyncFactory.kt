/*
 * Turns queued URL downloads into coroutine results. prepareDownload builds a URLDownload from a
 * UrlDownloadRequest. make then suspends until the listener reports completion, while makeFlow
 * streams progress and the outcome through a callback flow. Both hand the download to the shared
 * queue only after the listener and cancellation hooks are set. A request with a destinationFile
 * yields a File response and any other yields a Memory response, which the public methods cast to
 * the type they promise.
 */
package fi.selbenix.common.coroutines

import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.rx.UrlDownloadRequest
import fi.selbenix.common.rx.UrlDownloadResponse
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.common.urldownload.setContentType
import java.net.URL
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.channels.trySendBlocking
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.suspendCancellableCoroutine

class UrlAsyncFactory(private val queue: IUrlDownloadQueue) : UrlAsyncFactoryInterface {

	override suspend fun makeMemory(url: String): UrlDownloadResponse.Memory {
		val request = UrlDownloadRequest(URL(url))
		return make(request) as UrlDownloadResponse.Memory
	}

	/**
	 * The request must have no destinationFile, because for one make returns a File response and
	 * this cast throws.
	 */
	override suspend fun makeMemory(request: UrlDownloadRequest): UrlDownloadResponse.Memory {
		return make(request) as UrlDownloadResponse.Memory
	}

	private suspend fun make(request: UrlDownloadRequest): UrlDownloadResponse {
		return suspendCancellableCoroutine { cont ->
			val download: URLDownload = prepareDownload(request)
			download.listener = object : URLDownload.Listener() {
				override fun onCompletion(download: URLDownload, success: Boolean, e: Exception?) {
					// After cancellation the continuation is already finished, so the outcome is
					// dropped without building a response.
					if (cont.isCancelled) return

					if (success) {
						cont.resume(if (request.destinationFile != null) UrlDownloadResponse.File.make(
							download
						) else UrlDownloadResponse.Memory.make(download))
					} else {
						val s = "Download failed: " + request.url + " - " + e?.localizedMessage
						// The cause only goes into the message text, so a failure whose message is
						// "timeout" becomes "Download failed: <url> - timeout", and a null cause
						// ends the text with "- null".
						cont.resumeWithException(Exception(s))
					}
				}
			}
			// This is registered before queueing, so cancelling the caller at any point also stops
			// the queued download.
			cont.invokeOnCancellation { download.cancel() }
			queue.queueDownload(download)
		}
	}

	@OptIn(ExperimentalCoroutinesApi::class)
	private fun makeFlow(request: UrlDownloadRequest): Flow<AsyncDownloadEvent<UrlDownloadResponse>> {
		return callbackFlow {
			val download = prepareDownload(request)
			// The listener sets this so that awaitClose cancels only downloads still running when
			// the collector stops.
			var isComplete = false
			download.listener = object : URLDownload.Listener() {
				override fun onCompletion(download: URLDownload, success: Boolean, e: Exception?) {
					isComplete = true
					if (success) {
						trySendBlocking(AsyncDownloadEvent.Completed(
							if (request.destinationFile != null) UrlDownloadResponse.File.make(download) else UrlDownloadResponse.Memory.make(download))
						)
						close()
					} else {
						// Collectors see the Failed event, and then the flow ends with e when e is
						// not null, or ends normally when it is null.
						trySendBlocking(AsyncDownloadEvent.Failed(e))
						close(e)
					}
				}

				override fun onDownloadProgress(download: URLDownload) {
					// trySendBlocking blocks the listener's thread while the channel buffer is
					// full, so progress events are not dropped.
					trySendBlocking(AsyncDownloadEvent.Progress(
						download.receivedTotalLength, download.expectedTotalContentLength))
				}
			}
			queue.queueDownload(download)

			awaitClose {
				if (!isComplete) {
					download.cancel()
				}
			}
		}
	}

	private fun prepareDownload(request: UrlDownloadRequest): URLDownload {
		val destinationFile = request.destinationFile
		// Falls back to an in-memory download when no file download could be created
		val download = destinationFile?.let {
			queue.getUrlDownloadFactory().downloadToFile(request.url, it)
		} ?: queue.getUrlDownloadFactory().downloadToMemory(request.url)
		download.setRequestMethod(request.method)
		val headers = request.headers
		if (headers != null) {
			for (header in headers.entries) {
				download.setRequestHeader(header.key, header.value)
			}
		}
		request.contentType?.let {
			download.setContentType(it)
		}
		request.bytesToUpload?.let {
			download.setBytesToUpload(it)
		}
		request.timeoutInMilliseconds?.let {
			download.callTimeout = it
		}
		return download
	}

	override suspend fun makeFile(request: UrlDownloadRequest): UrlDownloadResponse.File {
		require(request.destinationFile != null)
		return make(request) as UrlDownloadResponse.File
	}

	override fun makeFileFlow(request: UrlDownloadRequest): Flow<AsyncDownloadEvent<UrlDownloadResponse.File>> {
		require(request.destinationFile != null)
		// The unchecked cast holds because a set destinationFile makes every Completed event carry
		// a File response.
		return makeFlow(request) as Flow<AsyncDownloadEvent<UrlDownloadResponse.File>>
	}

	override fun makeMemoryFlow(request: UrlDownloadRequest): Flow<AsyncDownloadEvent<UrlDownloadResponse.Memory>> {
		return makeFlow(request) as Flow<AsyncDownloadEvent<UrlDownloadResponse.Memory>>
	}

}
