/*
 * Runs connect, read and call timers for one Cronet request on main-looper Handlers and cancels
 * the request when any timer fires. enableTimeouts must come first, because before it the handlers
 * are null and the did* notifications do nothing. It arms only the connect and call timers. Every
 * later response or read notification clears all three timers and rearms only read and call, so
 * the connect timer lapses once data arrives and the call timer measures time since the last data.
 * didComplete clears the timers without rearming them.
 */
package fi.selbenix.common.urldownload

import android.os.Handler
import android.os.Looper
import fi.selbenix.common.Log
import fi.selbenix.common.utils.postDelayed
import org.chromium.net.UrlRequest

/**
 * Handler for timeouts in a cronet network-request.
 *
 * This is meant to be used by:
 * - [CronetRequestFactory]
 * - [CronetRequestCallback]
 */
internal class CronetRequestTimeoutHandler(private val urlDownload: URLDownload) {
    private var request: UrlRequest? = null
    /**
     * Timeout values are read from the download each time a timer is posted, so a change on the
     * download affects the next timer.
     */
    private val callTimeout: Long get() = urlDownload.callTimeout
    private val connectTimeout: Long get() = urlDownload.connectTimeout
    private val readTimeout: Long get() = urlDownload.readTimeout

    private var connectTimeoutHandler: Handler? = null
    private var readTimeoutHandler: Handler? = null
    private var callTimeoutHandler: Handler? = null

    /**
     * Each new handler starts with the download's flag set to false, so a timeout from an earlier
     * attempt does not carry over.
     */
    init {
        urlDownload.didTimeout = false
    }

    /* Cancels any pending timeouts. */
    private fun clearTimeouts() {
        // Passing null removes every callback and message posted on that handler.
        connectTimeoutHandler?.removeCallbacksAndMessages(null)
        readTimeoutHandler?.removeCallbacksAndMessages(null)
        callTimeoutHandler?.removeCallbacksAndMessages(null)
    }

    private fun didReceiveData() {
        clearTimeouts()

        /* Restart the read and call timeouts. */
        readTimeoutHandler?.postDelayed(callback = { timeout() }, delay = readTimeout)
        callTimeoutHandler?.postDelayed(callback = { timeout() }, delay = callTimeout)
    }

    /**
     * Cancels the request when a timeout elapses.
     */
    private fun timeout() {
        Log.debug { "Request timed out." }
        clearTimeouts()

        /* Zero handlers so we don't keep processing any other messages still coming in. */
        connectTimeoutHandler = null
        readTimeoutHandler = null
        callTimeoutHandler = null

        urlDownload.didTimeout = true
        request?.cancel()
        request = null
    }

    fun enableTimeouts(request: UrlRequest) {
        this.request = request
        connectTimeoutHandler = Handler(Looper.getMainLooper())
        readTimeoutHandler = Handler(Looper.getMainLooper())
        callTimeoutHandler = Handler(Looper.getMainLooper())

        connectTimeoutHandler?.postDelayed(callback = { timeout() }, delay = connectTimeout)
        callTimeoutHandler?.postDelayed(callback = { timeout() }, delay = callTimeout)
    }

    fun didReceiveResponse() {
        didReceiveData()
    }

    fun didRead() {
        didReceiveData()
    }

    fun didStartReading() {
        didReceiveData()
    }

    fun didComplete() {
        clearTimeouts()
    }
}
