/*
 * Runs one Cronet request for a URLDownload. It records the response headers on the download,
 * streams the body into a file or an in-memory buffer, and turns each end state into success,
 * failure, retry or redirect. Instances come only from callback(), which first makes sure the
 * destination file's parent directory exists. Control goes from redirects to onResponseStarted,
 * then through repeated onReadCompleted calls, to onSucceeded, onFailed or onCanceled. When this
 * class stops a request on purpose, it stores a CancelReason before cancelling, and onCanceled
 * maps that reason to the success or failure path.
 */
package fi.selbenix.common.urldownload

import fi.selbenix.common.Log
import fi.selbenix.common.utils.getCaseInsensitive
import io.sentry.instrumentation.file.SentryFileOutputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.net.MalformedURLException
import java.net.URL
import java.nio.ByteBuffer
import java.nio.channels.Channels
import java.nio.channels.WritableByteChannel
import org.chromium.net.CronetException
import org.chromium.net.UrlRequest
import org.chromium.net.UrlResponseInfo

internal class CronetRequestCallback private constructor(
    private val download: URLDownload,
    private val retryHandler: CronetRetryHandler,
    private val timeoutHandler: CronetRequestTimeoutHandler,
    private var listener: CronetRequestCompletionListener,
) : UrlRequest.Callback() {
    /**
     * These are set only in prepareDownload. They stay null when the body is never read, and
     * closeOutputStream then does nothing.
     */
    private var outputStream: OutputStream? = null
    private var receiveChannel: WritableByteChannel? = null
    /**
     * Comes from the first Content-Length value, or 0 when that header is absent. It is the total
     * for progress updates and the size checked by isFullFileOnDisk.
     */
    private var contentLength: Long = 0L
    /**
     * Counts only the bytes written during this request, so bytes already in a resumed file are
     * not included.
     */
    private var receivedBytes: Long = 0L
    /**
     * Null means the cancel came from outside this class, such as the download being cancelled or
     * timing out.
     */
    private var cancelReason: CronetRequestCallback.CancelReason? = null

    /**
     * An in-memory body is handed to the download through setDownloadedBytes when it is closed.
     * File streams are flushed and closed. Null and other stream types are ignored.
     */
    private fun closeOutputStream(outputStream: OutputStream?) {
        if (outputStream is ByteArrayOutputStream) {
            val out: ByteArrayOutputStream = outputStream
            download.setDownloadedBytes(out.toByteArray())
            out.close()
        }
        else if (outputStream is FileOutputStream) {
            outputStream.flush()
            outputStream.close()
        }
    }

    /**
     * The file is opened in append mode when canTryResume is true. The channel lets Cronet's
     * ByteBuffers be written straight into the stream.
     */
    @Throws(FileNotFoundException::class)
    private fun prepareDownload() {
        val outputFile: File? = download.getDestinationFile()
        val stream: OutputStream = if (outputFile !== null) {
            val append = download.canTryResume()
            SentryFileOutputStream(outputFile, append)
        }
        else {
            ByteArrayOutputStream()
        }
        this.outputStream = stream
        this.receiveChannel = Channels.newChannel(stream)
    }

    /**
     * Relies on the status, method and headers that onResponseStarted stores on the download
     * before calling this.
     */
    private fun shouldDownloadBody(): Boolean = download.getResponseInterceptor().shouldDownloadBody(download.getHttpStatusCode(), download.getRequestMethod(), download.getResponseHeaders())

    /**
     * The cancel is always reported to the listener first. If the download itself was cancelled,
     * nothing else happens. Otherwise the stored reason picks the outcome. For FULL_FILE_ON_DISK,
     * progress is reported as contentLength of contentLength before success. For WRITE_FAILED,
     * onFailed gets a null error, so no retry is tried.
     */
    override fun onCanceled(request: UrlRequest?, info: UrlResponseInfo?) {
        timeoutHandler.didComplete()
        closeOutputStream(outputStream)
        listener.onCancelCompleted(download)
        if (download.isCanceled) {
            return
        }
        val cancelReason = cancelReason
        // When no reason was recorded, only a timed-out download goes on to a failure report.
        if (cancelReason == null) {
            if (download.didTimeout) {
                onFailed(request, info, TimeoutException())
            }
        }
        else if (cancelReason == CronetRequestCallback.CancelReason.UNSATISFIABLE_RANGE) {
            Log.debug { "Failing request due to unsatisfiable range." }
            download.setCheckForFullFileInNextRetry(true)
            onFailed(request, info, UnsatisfiableRangeException())
        }
        else if (cancelReason == CronetRequestCallback.CancelReason.FULL_FILE_ON_DISK) {
            download.onProgressUpdate(contentLength, contentLength)
            onSucceeded(request, info)
        }
        else if (cancelReason == CronetRequestCallback.CancelReason.SKIP_BODY_DOWNLOAD) {
            onSucceeded(request, info)
        }
        else if (cancelReason == CronetRequestCallback.CancelReason.WRITE_FAILED) {
            onFailed(request, info, null)
        }
    }

    /**
     * retryHandler returns an action to run when it will retry, or null when it won't. It is asked
     * only when there is an error, so a null error always leads to the final failure report.
     */
    override fun onFailed(request: UrlRequest?, info: UrlResponseInfo?, error: CronetException?) {
        timeoutHandler.didComplete()
        closeOutputStream(outputStream)
        if (download.isCanceled) {
            return
        }
        val onRetry = error?.let { retryHandler.retryRequest(it) }
        if (onRetry !== null) {
            onRetry()
        }
        else {
            Log.debug { "Download failed for URL: " + download.getURL() }
            download.notifyListenerOnDownloadComplete(false, error)
            listener.onDownloadCompleted(download)
        }
    }

    companion object {
        /**
         * Returns null when the destination's parent directory is missing and cannot be created. A
         * file with no parent skips this check.
         */
        fun callback(download: URLDownload, retryHandler: CronetRetryHandler, timeoutHandler: CronetRequestTimeoutHandler, listener: CronetRequestCompletionListener): CronetRequestCallback? {
            val destinationFile: File? = download.getDestinationFile()
            if (destinationFile !== null) {
                val fileParent: File? = destinationFile.getParentFile()
                if (fileParent !== null && !fileParent.exists() && !fileParent.mkdirs()) {
                    Log.error { "Could not create parent directory for file at: " + fileParent }
                    return null
                }
            }
            return CronetRequestCallback(download, retryHandler, timeoutHandler, listener)
        }
    }

    /**
     * Throwing IOException stops any redirect that changes the scheme, except http to https. If
     * the current URL or the new location is null, shouldRedirect is null and the redirect goes
     * ahead.
     */
    @Throws(IOException::class)
    override fun onRedirectReceived(request: UrlRequest?, info: UrlResponseInfo?, newLocationUrl: String?) {
        timeoutHandler.didReceiveResponse()
        if (download.isCanceled) {
            request?.cancel()
            return
        }
        Log.verbose { "Redirect: " + download.getURL() + " -> " + newLocationUrl }
        val shouldRedirect: Boolean? = info?.getUrl()?.let { currentUrl ->
            newLocationUrl?.let { newUrl -> shouldAllowRedirect(URL(currentUrl), newUrl) }
        }
        if (shouldRedirect == false) {
            throw IOException("HTTP scheme changed, not allowing redirect")
        }
        // When the retry handler supplies a replacement request for the redirect, the current
        // request is cancelled and the replacement is run instead of following the redirect.
        val redirectRequest = retryHandler.cookieRedirectRequest(info, newLocationUrl)
        if (redirectRequest !== null) {
            request?.cancel()
            redirectRequest()
        }
        else {
            request?.followRedirect()
        }
    }

    /**
     * flip switches the buffer from filling to draining. For example, after Cronet fills 16384
     * bytes, the limit becomes 16384 and the position 0. After the write, the position is back at
     * 16384, which is the number added to receivedBytes.
     */
    override fun onReadCompleted(request: UrlRequest?, info: UrlResponseInfo?, byteBuffer: ByteBuffer?) {
        timeoutHandler.didRead()
        if (download.isCanceled) {
            request?.cancel()
            return
        }
        byteBuffer?.flip()
        try {
            receiveChannel?.write(byteBuffer)
        }
        catch (e: IOException) {
            Log.error(e)
            // The reason is recorded before cancel so that onCanceled reports a failure. No
            // further read is issued.
            cancelReason = CronetRequestCallback.CancelReason.WRITE_FAILED
            request?.cancel()
            return
        }
        receivedBytes += byteBuffer?.position()?.toLong() ?: 0L
        download.onProgressUpdate(receivedBytes, contentLength)
        // The same buffer is cleared and reused for the next read, so a single 64 KiB buffer
        // serves the whole body.
        byteBuffer?.clear()
        request?.read(byteBuffer)
    }

    @Throws(IOException::class)
    override fun onResponseStarted(request: UrlRequest?, info: UrlResponseInfo?) {
        // Headers, status, ETag and length are stored on the download before the listener is
        // notified and before shouldDownloadBody reads them. Only the first value of ETag and
        // Content-Length is used.
        timeoutHandler.didReceiveResponse()
        if (download.isCanceled) {
            request?.cancel()
            return
        }
        Log.verbose { "${download.getURL()}: $info" }
        info?.getAllHeaders()?.let { headers ->
            download.setResponseHeaders(HeaderUtils.getFlattenedHeaderFields(headers))
        }
        info?.getHttpStatusCode()?.let { status ->
            download.setHttpStatusCode(status)
        }
        info?.getAllHeaders()?.getCaseInsensitive("ETag")?.let { eTag ->
            download.setEtag(eTag.firstOrNull())
        }
        info?.getAllHeaders()?.getCaseInsensitive("Content-Length")?.let { contentLengthString ->
            contentLength = contentLengthString.firstOrNull()?.toLong() ?: 0L
        }
        download.setExpectedContentLength(contentLength)
        download.notifyListenerOnReceivedResponse()
        var isUnsatisfiableRangeError = false
        if (info != null) {
            if (info.getHttpStatusCode() == 416) {
                isUnsatisfiableRangeError = true
            }
        }
        // The checks run in a fixed order: status 416, then whether the full file is already on
        // disk, then the interceptor's body decision. Only the first match cancels the request.
        if (isUnsatisfiableRangeError) {
            cancelReason = CronetRequestCallback.CancelReason.UNSATISFIABLE_RANGE
            request?.cancel()
        }
        else if (retryHandler.isFullFileOnDisk(contentLength)) {
            cancelReason = CronetRequestCallback.CancelReason.FULL_FILE_ON_DISK
            request?.cancel()
        }
        else {
            if (!shouldDownloadBody()) {
                cancelReason = CronetRequestCallback.CancelReason.SKIP_BODY_DOWNLOAD
                request?.cancel()
                return
            }
            // The stream and channel are created before the first read is requested, so
            // onReadCompleted has somewhere to write.
            prepareDownload()
            request?.read(ByteBuffer.allocateDirect(64 * 1024))
            val fileStream = outputStream as? FileOutputStream
            if (fileStream != null) {
                // Start from an empty file unless a partial response continues an earlier download
                val isDownloadEmpty = !download.canTryResume() || download.getHttpStatusCode() != 206
                if (isDownloadEmpty) {
                    fileStream.getChannel().truncate(0L)
                }
            }
            timeoutHandler.didStartReading()
        }
    }

    /**
     * Besides direct calls from Cronet, onCanceled calls this for FULL_FILE_ON_DISK and
     * SKIP_BODY_DOWNLOAD.
     */
    override fun onSucceeded(request: UrlRequest?, info: UrlResponseInfo?) {
        timeoutHandler.didComplete()
        closeOutputStream(outputStream)
        if (download.isCanceled) {
            return
        }
        Log.debug { "Download completed successfully, URL: " + download.getURL() + ", status: " + download.getHttpStatusCode() }
        download.notifyListenerOnDownloadComplete(true, null)
        listener.onDownloadCompleted(download)
    }

    @Throws(MalformedURLException::class)
    fun shouldAllowRedirect(previousUrl: URL, location: String?): Boolean {
        val redirectUrl = URL(previousUrl, location)
        val canSchemesMatch = previousUrl.getProtocol() == redirectUrl.getProtocol()
        val canUpgrade = previousUrl.getProtocol() == "http" && redirectUrl.getProtocol() == "https"
        return canSchemesMatch || canUpgrade
    }

    /**
     * Each value names why this callback cancelled its own request, and onCanceled reads it back.
     */
    enum class CancelReason {
        UNSATISFIABLE_RANGE,
        FULL_FILE_ON_DISK,
        SKIP_BODY_DOWNLOAD,
        WRITE_FAILED
    }

}
