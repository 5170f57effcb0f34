/*
 * Shows one ad package as a single child view and reports its use to analytics. configure must
 * come first: it picks the native or web view, and it sets the ad that didAppear and logEvent
 * require. didAppear and didDisappear are forwarded to the web view each time, but the appear
 * callbacks and the impression fire once. Each AdManager use goes through a getter that can be
 * null, so the view still works without a manager, with fewer features.
 */
package fi.selbenix.ads

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.AttributeSet
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.FrameLayout
import fi.selbenix.common.Log
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Shows an ad package: a native ad (`"type": "native"` in its index, pages in `config`) as a
 * [NativeMultiPageView], any other as its `index.html` in an [MraidWebViewWrapper]. The first
 * [didAppear] runs the appear callbacks and logs an impression; disposing a view that never
 * appeared runs the not-appear callbacks.
 */
class AdView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    private val appearCallbacks = mutableListOf<Runnable>()
    private val notAppearCallbacks = mutableListOf<Runnable>()
    private var hasAppeared = false
    private var ad: Ad? = null
    private var slotName: String? = null
    private var nativeView: INativeView? = null
    private var webViewWrapper: MraidWebViewWrapper? = null

    /**
     * Null when getInstance throws IllegalStateException; every caller below handles that.
     */
    private val manager: AdManagerInternal?
        get() = try {
            AdManager.getInstance()
        } catch (e: IllegalStateException) {
            null
        }

    private val nativeListener = object : NativeView.Listener {
        override fun onPageChange(page: Int) = logEvent("page", JSONObject().put("page", page))

        override fun onLinkClicked(url: String) = openLink(url)
    }

    fun addViewDidAppearCallback(callback: Runnable) {
        appearCallbacks.add(callback)
    }

    fun addViewDidNotAppearCallback(callback: Runnable) {
        notAppearCallbacks.add(callback)
    }

    fun configure(ad: Ad, fallbackClickUrl: String?) {
        show(ad, fallbackClickUrl)
    }

    fun configure(ad: SlotAdFlight, fallbackClickUrl: String?) {
        slotName = ad.slotName
        // Registration happens before show, so the manager knows the view even when its package is
        // missing.
        manager?.registerAdViewWithSlotAd(this, ad)
        show(ad.ad, fallbackClickUrl)
    }

    private fun show(ad: Ad, fallbackClickUrl: String?) {
        this.ad = ad
        // The fallback link covers taps on the frame itself.
        fallbackClickUrl?.let { url -> setOnClickListener { openLink(url) } }
        val index = ad.index()
        if (index == null) {
            Log.warn("Ad ${ad.identifier} is not loaded")
            return
        }
        if (index.optString("type") == "native") {
            // Without a manager, native work runs inline on the calling thread.
            val executor = manager?.executor ?: java.util.concurrent.Executor { it.run() }
            // When config is absent, the whole index serves as the page configuration.
            val view = NativeMultiPageView(context, ad, index.optJSONObject("config") ?: index, executor, nativeListener, false)
            nativeView = view
            addView(view, LayoutParams(MATCH_PARENT, MATCH_PARENT))
        } else {
            val processor = manager?.eventProcessor
            if (processor == null) {
                Log.warn("AdManager is not initialized; cannot show ${ad.identifier}")
                return
            }
            val wrapper = MraidWebViewWrapper(context, processor, false)
            wrapper.listener = object : MraidWebViewWrapper.Listener {
                override fun onLinkClicked(url: String?) {
                    url?.let { openLink(it) }
                }

                override fun contentInterceptedByClient(url: String): Boolean {
                    // file: URLs stay in the web view, so the ad's own local files load there.
                    // Every other URL opens outside the app.
                    if (url.startsWith("file:")) return false
                    openLink(url)
                    return true
                }
            }
            webViewWrapper = wrapper
            addView(wrapper.webView, LayoutParams(MATCH_PARENT, MATCH_PARENT))
            wrapper.webView.loadUrl(Uri.fromFile(File(ad.adDir, "index.html")).toString())
        }
    }

    fun didAppear() {
        webViewWrapper?.didAppear()
        // A null ad means configure was never called, so nothing is counted.
        if (hasAppeared || ad == null) return
        hasAppeared = true
        appearCallbacks.forEach { it.run() }
        logEvent("impression", JSONObject())
    }

    fun didDisappear() {
        webViewWrapper?.didDisappear()
    }

    fun dispose() {
        // The lists are cleared afterwards, so a second dispose runs no callbacks.
        if (!hasAppeared) notAppearCallbacks.forEach { it.run() }
        appearCallbacks.clear()
        notAppearCallbacks.clear()
        nativeView?.dispose()
        nativeView = null
        webViewWrapper?.dispose()
        webViewWrapper = null
        removeAllViews()
    }

    private fun openLink(url: String) {
        logEvent("click", JSONObject().put("url", url))
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: Exception) {
            Log.warn(e)
        }
    }

    /**
     * Events without an ad are dropped. A click becomes name path ["ad","click"] with url, ad_id
     * and, for slot ads, slot.
     */
    private fun logEvent(name: String, parameters: JSONObject) {
        val ad = ad ?: return
        parameters.put("ad_id", ad.identifier)
        slotName?.let { parameters.put("slot", it) }
        manager?.addAnalyticsEvent("usage", JSONArray().put("ad").put(name), parameters)
    }
}
