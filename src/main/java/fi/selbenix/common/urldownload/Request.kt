package fi.selbenix.common.urldownload

import org.chromium.net.UrlRequest

/** One attempt of a download, built by [CronetRequestFactory]. */
internal class Request(
    val download: URLDownload,
    private val request: UrlRequest,
    private val timeoutHandler: CronetRequestTimeoutHandler,
) {
    /** The timeouts are armed before the request starts, so a stalled connect is caught too. */
    fun start() {
        timeoutHandler.enableTimeouts(request)
        request.start()
    }
}
