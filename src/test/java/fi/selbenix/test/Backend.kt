package fi.selbenix.test

import android.Manifest
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceRequest
import android.webkit.WebView
import fi.selbenix.stubs.AndroidKeyStoreStandIn
import java.io.File
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubs.server.StubServer

/**
 * Starts the stand-in backend on [dataDir] for one test and points every host of the app at it.
 * As the host does on install, the app gets its normal permissions, and the device's keystore is
 * there; as on a connected device, its active network reaches the internet.
 */
fun startBackend(dataDir: File = File(System.getProperty("stub.data", "stubs/data"))): StubServer {
    AndroidKeyStoreStandIn.install()
    val app = RuntimeEnvironment.getApplication()
    shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE)
    val cm = app.getSystemService(ConnectivityManager::class.java)
    val caps = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) }
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    return StubServer.startDefault(dataDir).also { it.mapHosts("*") }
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
