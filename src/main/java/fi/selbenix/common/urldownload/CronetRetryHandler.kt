/*
 * Decides whether and how a failed Cronet request of one download is retried. It returns the retry
 * as a lambda that builds and starts a new request through CronetRequestFactory, or null to give
 * up. Each retry passes this handler back to the factory, so the attempt count is shared across
 * all requests of the download. A range failure can lead to a full-file check; some network errors
 * are retried at once or not at all, and others after a growing sleep.
 */
package fi.selbenix.common.urldownload

import fi.selbenix.common.Log
import org.chromium.net.CronetException
import org.chromium.net.NetworkException
import org.chromium.net.UrlResponseInfo

/**
 * Handler for retrying cronet network requests.
 *
 * This is meant to be used by:
 * - [CronetRequestCallback]
 */
internal class CronetRetryHandler(
    private val download: URLDownload,
    private val requestFactory: CronetRequestFactory
) {
    private var retryCount = 0
    private val maxRetryCount: Int

    init {
        // A negative configured maximum falls back to 3 retries; zero turns retries off, because
        // retryRequest then returns null at once.
        maxRetryCount = if (download.getMaxRetryCount() >= 0) {
            download.getMaxRetryCount()
        } else {
            3
        }
    }

    fun retryRequest(error: CronetException): (() -> Unit)? {
        if (retryCount >= maxRetryCount) {
            return null
        }

        retryCount += 1

        when {
            error is UnsatisfiableRangeException && download.checkForFullFileInNextRetry() -> {
                Log.debug { "Checking if file already exists on disk in full" }

                return {
                    requestFactory.request(download, retryHandler = this, fullFileCheck = true).start()
                }
            }
            error is NetworkException -> {
                Log.debug { "Retrying immediately" }

                when {
                    error.immediatelyRetryable() -> {
                        return {
                            requestFactory.request(download, retryHandler = this).start()
                        }
                    }
                    // Unresolved host names and a disconnected device are not retried. Other
                    // network errors that are not immediately retryable fall through to the
                    // delayed retry below.
                    error.errorCode == NetworkException.ERROR_HOSTNAME_NOT_RESOLVED -> {
                        return null
                    }
                    error.errorCode == NetworkException.ERROR_INTERNET_DISCONNECTED -> {
                        return null
                    }
                }
            }
        }

        // The lambda blocks the thread that runs it: the third retry sleeps 5 * 1000 = 5000 ms. A
        // throwable from the sleep, such as an interruption, is logged and the retry still goes
        // ahead.
        return {
            /* Back off 1, 3, 5, ... seconds depending on the retry count. */
            val sleepTimeSecs = (retryCount * 2L) - 1

            Log.debug { "Retrying after $sleepTimeSecs seconds." }

            val sleepTime = sleepTimeSecs * 1000

            try {
                Thread.sleep(sleepTime)
            } catch (th: Throwable) {
                Log.warn(th)
            }

            requestFactory.request(download, retryHandler = this).start()
        }
    }

    /**
     * True only when a full-file check is pending and the response holds exactly one byte, which
     * answers the one-byte range the factory requests for that check.
     */
    fun isFullFileOnDisk(contentLength: Long): Boolean {
        if (download.checkForFullFileInNextRetry() && contentLength == 1L) {
            return true
        }

        return false
    }

    fun cookieRedirectRequest(info: UrlResponseInfo?, redirectUrl: String?): (() -> Unit)? {
        if (redirectUrl == null) {
            return null
        }

        /* The name=value pair of each Set-Cookie value of the response is sent back as the Cookie header. */
        val cookieString = info?.allHeaders?.get("Set-Cookie")?.joinToString("; ") { it.substringBefore(';').trim() }

        // For example, the values a=1; Path=/ and b=2; HttpOnly give a=1; b=2. The header is set
        // on the download itself, so it also goes out on later requests of this download. With no
        // Set-Cookie header, the redirect is not followed.
        if (cookieString != null) {
            download.setRequestHeader("Cookie", cookieString)

            // This path leaves retryCount unchanged, so cookie redirects do not use up retries.
            return {
                requestFactory.request(
                    download = download,
                    retryHandler = this,
                    fullFileCheck = false,
                    overrideUrl = redirectUrl
                ).start()
            }
        } else {
            return null
        }
    }
}
