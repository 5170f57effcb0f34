/*
 * Turns JSON ad settings into AppNexus banner containers and keeps the SDK's GDPR consent in step
 * with the provider's context and consent string. createAdView parses the settings, picks the
 * first size alternative whose width bounds admit the available width, and builds an
 * AppnexusAdView that shares this provider's single ViewPool. Each container takes a BannerAdView
 * from the pool lazily on preload or load, reports a successful load through a one-shot callback,
 * and hands the banner back to the pool on dispose.
 */
package fi.selbenix.appnexus

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import com.appnexus.opensdk.ANGDPRSettings
import com.appnexus.opensdk.AdListener
import com.appnexus.opensdk.AdSize
import com.appnexus.opensdk.AdView
import com.appnexus.opensdk.BannerAdView
import com.appnexus.opensdk.NativeAdResponse
import com.appnexus.opensdk.ResultCode
import com.appnexus.opensdk.SDKSettings
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

import fi.selbenix.common.AdViewContainer
import fi.selbenix.common.AdViewProvider
import fi.selbenix.common.Helpers
import fi.selbenix.common.IntSize
import fi.selbenix.common.Log

import kotlin.properties.Delegates

class AppnexusAdViewProvider(configJson: String?) : AdViewProvider {
    companion object {
        const val AD_PROVIDER_ID = "appnexus"
    }

    override val id: String
        get() = AD_PROVIDER_ID

    // Apply the stored consent once a context first becomes available.
    override var context: Context? by Delegates.observable(null) { _, oldValue, newValue ->
        if (newValue != null && oldValue == null) {
            updateGDPRSettings(iabConsentString)
        }
    }

    /**
     * Every assignment, including null, is pushed to the SDK at once; if no context is set yet,
     * the context observer applies it later.
     */
    override var iabConsentString: String? by Delegates.observable(null) { _, _, newValue ->
        updateGDPRSettings(newValue)
    }

    override var usPrivacyConsentString: String? = null

    init {
        SDKSettings.useHttps(true)
    }

    /**
     * Returns without effect while context is null. A null string marks consent as not required;
     * any other value marks it as required and stores that string.
     */
    private fun updateGDPRSettings(iabConsentString: String?) {
        val context = this.context ?: return

        if (iabConsentString == null) {
            ANGDPRSettings.setConsentRequired(context, false)
        } else {
            ANGDPRSettings.setConsentRequired(context, true)

            ANGDPRSettings.setConsentString(context, iabConsentString)
        }
    }

    /**
     * One size bracket: it applies when availableWidth lies within minWidth..maxWidth inclusive,
     * and a missing bound leaves that side open.
     */
    data class AppnexusAdViewSizeAlternative(
        @SerializedName("inventory_code")
        val inventoryCode: String,
        @SerializedName("min_width")
        val minWidth: Int?,
        @SerializedName("max_width")
        val maxWidth: Int?,
        @SerializedName("allowed_sizes")
        val allowedSizes: List<IntSize>
    )

    data class AppnexusAdViewSettings(
        @SerializedName("member_id")
        val memberId: Int,
        @SerializedName("alternatives")
        val alternatives: List<AppnexusAdViewSizeAlternative>
    )

    /**
     * Returns null when no context is set, when no alternative fits, or when parsing throws; a
     * parse error is also logged.
     */
    override fun createAdView(adData: String, availableWidth: Int, availableHeight: Int): AdViewContainer? {
        val context = this.context ?: return null

        return try {
            val appnexusAdViewSettings: AppnexusAdViewSettings = Gson().fromJson(adData, AppnexusAdViewSettings::class.java)

            // Example: for availableWidth 320, an alternative with min 300 and no max matches,
            // while one with max 300 does not; when several match, the first in JSON order wins.
            val alternative: AppnexusAdViewSizeAlternative = appnexusAdViewSettings.alternatives.filter {
               (it.maxWidth ?: Int.MAX_VALUE) >= availableWidth && (it.minWidth ?: Int.MIN_VALUE) <= availableWidth
            }.firstOrNull() ?: return null

            // Sizes wider than availableWidth are dropped. The list can end up empty, and it is
            // passed on as it is.
            val allowedSizes: ArrayList<AdSize> = ArrayList(
                alternative.allowedSizes.map {
                    AdSize(it.width, it.height)
                }.filter {
                    it.width() <= availableWidth
                }
            )

            AppnexusAdView(context, allowedSizes, appnexusAdViewSettings.memberId, alternative.inventoryCode, viewPool)
        } catch (ex: Exception) {
            Log.error("Error parsing ad settings: $ex")
            null
        }
    }

    /**
     * Last-in first-out cache of banner views shared by every container of one provider; it keeps
     * at most 20 views, and any view returned beyond that is simply not kept.
     */
    class ViewPool {
        private val limit: Int = 20
        private val views = ArrayList<BannerAdView>()

        fun dequeueView(context: Context): BannerAdView {
            return if (views.isEmpty()) {
                BannerAdView(context)
            } else {
                // Taking from the end avoids shifting the remaining elements.
                views.removeAt(views.lastIndex)
            }
        }

        fun returnView(view: BannerAdView) {
            if (views.size >= limit) {
                return
            }
            views.add(view)
        }
    }

    private val viewPool = ViewPool()

    class AppnexusAdView(
        private val context: Context,
        private val allowedSizes: ArrayList<AdSize>,
        private val memberId: Int,
        private val inventoryCode: String,
        private val viewPool: ViewPool
    ) : AdViewContainer, AdListener {
        private var nativeAdView: BannerAdView? = null
        // Gates the view property, so the banner is exposed only after the SDK reports a
        // successful load.
        private var isAdLoaded: Boolean = false
        // Pending load callback; it is invoked at most once and then cleared.
        private var callback: (() -> Unit)? = null

        override val view: View?
            get() {
                return if (isAdLoaded) nativeAdView else null
            }

        override fun didAppear() {
        }

        override fun didDisappear() {
        }

        // Detaching the banner from its parent and clearing its listener before pooling keeps this
        // container from receiving events meant for the banner's next owner.
        override fun dispose() {
            isAdLoaded = false
            nativeAdView?.let {
                val parent = it.parent
                if (parent is ViewGroup) {
                    parent.removeView(it)
                }
                it.adListener = null
                viewPool.returnView(it)
            }
            nativeAdView = null
        }

        // Only creates and configures the banner; the callback is ignored and no request is sent.
        override fun preload(callback: () -> Unit) {
            createNexusBannerAdView()
        }

        // When the ad is already loaded, the callback runs at once; otherwise it is stored and a
        // request is sent. A second load before success replaces the stored callback.
        override fun load(callback: () -> Unit) {
            createNexusBannerAdView()

            if (!isAdLoaded) {
                this.callback = callback
                nativeAdView?.loadAd()
            }
            else {
                callback()
            }
        }

        private fun onAdLoaded() {
            nativeAdView?.let {
                // Sizes the banner to its creative, converting dp to pixels, and centres it within
                // a FrameLayout parent.
                val layoutParams = FrameLayout.LayoutParams(
                    Helpers.convertDpToPixels(context, it.creativeWidth).toInt(),
                    Helpers.convertDpToPixels(context, it.creativeHeight).toInt()
                )
                layoutParams.gravity = Gravity.CENTER
                it.layoutParams = layoutParams
            }

            isAdLoaded = true
            callback?.invoke()
            callback = null
        }

        override fun onAdLoaded(adView: AdView) {
            onAdLoaded()
        }

        // A failure is only logged: isAdLoaded stays false, the stored callback never runs, and
        // view keeps returning null.
        override fun onAdRequestFailed(adView: AdView, resultCode: ResultCode) {
            Log.warn("onAdRequestFailed")
        }

        override fun onAdClicked(adView: AdView, s: String?) {
        }

        override fun onAdExpanded(adView: AdView) {
        }

        override fun onAdCollapsed(adView: AdView) {
        }

        override fun onAdLoaded(nativeAdResponse: NativeAdResponse) {
            onAdLoaded()
        }

        override fun onAdClicked(adView: AdView?) {
        }

        private fun createNexusBannerAdView() {
            // Keeps at most one banner per container until dispose clears nativeAdView.
            if (nativeAdView != null) {
                return
            }

            // Pooled banners may still carry a previous owner's settings, so every setting is
            // applied again on each dequeue.
            val adView = viewPool.dequeueView(context).apply {
                setInventoryCodeAndMemberID(memberId, inventoryCode)
                setAdSizes(allowedSizes)
                autoRefreshInterval = 0
                setLoadsInBackground(false)
                adListener = this@AppnexusAdView
            }

            nativeAdView = adView
        }
    }
}
