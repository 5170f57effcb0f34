/*
 * Builds Cronet UrlRequests for a URLDownload and pairs each one with a fresh timeout handler in a
 * Request, which the caller then starts. Each build picks the URL (an override wins over the
 * download's own) and attaches a callback wired to the retry handler, the timeout handler and the
 * completion listener. It then adds the HTTP method, the headers, an optional resume Range and an
 * optional upload body. CronetRetryHandler calls back into this factory for follow-up requests and
 * passes itself, so its retry count carries over between attempts.
 */
package fi.selbenix.common.urldownload

import fi.selbenix.common.utils.getCaseInsensitive
import java.io.FileNotFoundException
import java.util.concurrent.Executor
import org.chromium.net.CronetEngine
import org.chromium.net.UrlRequest
import org.chromium.net.apihelpers.UploadDataProviders

/**
 * Factory for performing a [UrlRequest] of a [URLDownload].
 * Meant to be used by:
 * - [CronetRetryHandler]
 */
internal class CronetRequestFactory(
    private val engine: CronetEngine,
    private val requestExecutor: Executor,
    private val listener: CronetRequestCompletionListener,
) {
    @JvmOverloads
    fun request(
        download: URLDownload,
        retryHandler: CronetRetryHandler? = null,
        fullFileCheck: Boolean = false,
        overrideUrl: String? = null
    ): Request {
        // A new timeout handler for each request resets the download's timeout flag, so timers and
        // flags from an earlier attempt stay separate.
        val timeoutParameters = CronetRequestTimeoutHandler(urlDownload = download)
        val request = cronetRequest(
            download = download,
            retryHandler = retryHandler,
            timeoutParameters = timeoutParameters,
            fullFileCheck = fullFileCheck,
            overrideUrl = overrideUrl
        )

        return Request(download, request, timeoutParameters)
    }

    private fun cronetRequest(
        download: URLDownload,
        retryHandler: CronetRetryHandler?,
        timeoutParameters: CronetRequestTimeoutHandler,
        fullFileCheck: Boolean,
        overrideUrl: String?
    ): UrlRequest {
        // The override, used for cookie redirects, applies to this request only; the download's
        // own URL is not changed here.
        val runRequestUrl: String = overrideUrl ?: download.url.toString()

        // Without a retry handler, a new one bound to this factory is made and its count starts at
        // zero. If the callback factory returns null, no request is built and a
        // FileNotFoundException naming the destination file is thrown.
        val builder = engine.newUrlRequestBuilder(
            /* url = */ runRequestUrl,
            /* callback = */ CronetRequestCallback.callback(
                download = download,
                retryHandler = retryHandler ?: CronetRetryHandler(download = download, requestFactory = this),
                timeoutHandler = timeoutParameters,
                listener = listener
            ) ?: throw FileNotFoundException("No directory for ${download.getDestinationFile()}"),
            /* executor = */ requestExecutor
        )

        builder.setHttpMethod(download.requestMethodString())

        val headers = download.getRequestHeaders()
        // Keys and values both go through a lossy ASCII conversion, and entries whose value is
        // null are skipped.
        headers?.keys?.forEach { key ->
            val value = headers[key]
            if (value != null) {
                builder.addHeader(
                    HeaderUtils.lossyConvertToAscii(key),
                    HeaderUtils.lossyConvertToAscii(value)
                )
            }
        }

        // Resuming needs an existing destination file, a download that allows it and a non-empty
        // file; a 0-byte file gets no Range header and downloads from the start.
        if (download.getDestinationFile()?.exists() == true) {
            if (download.canTryResume()) {
                var fileSize = download.getDestinationFile()?.length() ?: 0L

                if (fileSize > 0) {
                    // For a full-file check the range starts one byte before the end: a 1000-byte
                    // file asks for bytes=999-, so a complete file comes back as a single byte,
                    // which is what CronetRetryHandler.isFullFileOnDisk tests for.
                    if (fullFileCheck) {
                        fileSize -= 1
                    }

                    download.rangeBeginValue = fileSize
                    builder.addHeader("Range", "bytes=$fileSize-")
                }
            }
        }

        // A Content-Type is added only when there is an upload body and no content-type header was
        // set in any letter case. The download's own content type is preferred, with
        // application/octet-stream as the fallback.
        if (download.getBytesToUpload() != null) {
            val headerKey = download.getRequestHeaders()?.getCaseInsensitive("content-type")

            if (headerKey == null) {
                download.getContentType().let {
                    if (it != null) {
                        builder.addHeader("Content-Type", it)
                    } else {
                        builder.addHeader("Content-Type", "application/octet-stream")
                    }
                }
            }

            // The upload body is served on the same executor that runs the request callbacks.
            builder.setUploadDataProvider(
                UploadDataProviders.create(download.getBytesToUpload()),
                requestExecutor
            )
        }

        // The request is built but not started; callers start the returned Request. Meanwhile the
        // download holds a cancelable wrapper around it.
        return builder.build().apply { download.networkRequest = CancelableCronetRequest(this) }
    }
}
