package fi.selbenix.test

import android.Manifest
import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceRequest
import android.webkit.WebView
import fi.selbenix.stubs.AndroidKeyStoreStandIn
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.server.StubServer

/**
 * Starts the stand-in backend for one test and points every host of the app at it. As the host
 * does on install, the app gets its normal permissions, and the device's keystore is there.
 */
fun startBackend(): StubServer {
    AndroidKeyStoreStandIn.install()
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE)
    return StubServer.startDefault().also { it.mapHosts("*") }
}

/** Runs the main looper until [done] holds; fails after [seconds]. */
fun pumpUntil(seconds: Long = 30, done: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

/** A link followed in [webView], as the page's tap on it asks; true when the app handles it. */
fun follow(webView: WebView, url: String): Boolean = webView.webViewClient.shouldOverrideUrlLoading(webView, object : WebResourceRequest {
    override fun getUrl() = Uri.parse(url)
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
})
