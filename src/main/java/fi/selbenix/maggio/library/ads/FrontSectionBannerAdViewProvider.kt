/*
 * Creates and caches one BannerAdView per banner id in the given storage, building each one from
 * the ad view provider function. Switching adsAreVisible on loads the cached banners that have a
 * parent. Switching it off disposes every banner and preloads it again. Banners requested while
 * ads are visible are loaded at once.
 */
package fi.selbenix.maggio.library.ads

import android.content.Context
import fi.selbenix.common.AdViewContainer
import fi.selbenix.maggio.library.news.banner.NewsBannerAd
import kotlin.properties.Delegates

class FrontSectionBannerAdViewProvider(
    private val context: Context,
    private val adViewProvider: (String, String?) -> AdViewContainer?,
    val bannerAdViews: FrontSectionBannerAdStorage,
) {
    /**
     * Only a real change acts, so assigning the current value again does nothing.
     */
    var adsAreVisible: Boolean by
        Delegates.observable(
            initialValue = false,
            onChange = { _, oldValue, newValue ->
                if (newValue != oldValue) {
                    if (newValue) {
                        loadAdsIntoVisibleBanners()
                    } else {
                        // Dispose empties each banner first, so the preload callback can add the
                        // ad view again. Each banner reports a height of zero along the way.
                        invalidate()
                        preloadCurrentBanners()
                    }
                }
            },
        )

    private fun loadAdsIntoVisibleBanners() {
        bannerAdViews.values.filter { it.isInAVisiblePosition() }.forEach { it.load() }
    }

    private fun preloadCurrentBanners() {
        bannerAdViews.values.forEach { it.preload() }
    }

    fun bannerViewForBanner(bannerAd: NewsBannerAd): BannerAdView? {
        val bannerAdView =
            bannerAdViews[bannerAd.id]
                ?: run {
                    val adData = bannerAd.adData ?: ""
                    // If the provider function returns null, nothing is cached and the method
                    // returns null, so the next call tries again.
                    adViewProvider(bannerAd.adProvider, adData)?.let {
                        BannerAdView(context, it).also { bannerAdView ->
                            bannerAdViews[bannerAd.id] = bannerAdView
                        }
                    } ?: return null
                }

        // Repeated calls load a cached banner again, but the banner adds the ad view only while it
        // has no child.
        if (adsAreVisible) {
            bannerAdView.load()
        }

        return bannerAdView
    }

    fun invalidate() {
        bannerAdViews.values.forEach { it.dispose() }
    }

    /**
     * Tears down every banner without the zero-height callbacks that invalidate sends.
     */
    fun invalidateWithoutResizeCallbacks() {
        bannerAdViews.values.forEach { it.invalidateBanner() }
    }

    /**
     * Cached banners are preloaded again. Missing ones are created, cached and preloaded, and ids
     * whose provider returns null are skipped.
     */
    fun preloadAds(bannerAds: List<NewsBannerAd>) {
        bannerAds.forEach { bannerAd ->
            bannerAdViews[bannerAd.id]?.let { bannerAdView ->
                bannerAdView.preload()
            } ?: run {
                val adData = bannerAd.adData ?: ""
                adViewProvider(bannerAd.adProvider, adData)?.let { adViewContainer ->
                    BannerAdView(context, adViewContainer).also { bannerAdView ->
                        bannerAdViews[bannerAd.id] = bannerAdView
                        bannerAdView.preload()
                    }
                }
            }
        }
    }
}
