/*
 * Wraps a Richie AdView for one slot flight behind AdViewContainer. The view is created lazily at
 * the given pixel size on preload or load, and visibility and disposal are passed on to it.
 */
package fi.selbenix.maggio.library.ads

import android.content.Context
import android.view.View
import android.view.ViewGroup
import fi.selbenix.ads.AdView
import fi.selbenix.ads.SlotAdFlight
import fi.selbenix.common.AdViewContainer

/**
 * A Richie ad (a flight of an ad slot) as a banner of the given size in pixels.
 */
class RichieAdView(
    private val context: Context,
    private val width: Int,
    private val height: Int,
    private val flight: SlotAdFlight,
) : AdViewContainer {
    private var adView: AdView? = null

    override val view: View?
        get() = adView

    /**
     * Builds and configures the view once. Later calls return the same instance until dispose
     * clears it; after that, the next preload or load builds a fresh one.
     */
    private fun ensureView(): AdView = adView ?: AdView(context).also {
        it.layoutParams = ViewGroup.LayoutParams(width, height)
        it.configure(flight, null)
        adView = it
    }

    override fun preload(callback: () -> Unit) {
        ensureView()
        // The callback runs synchronously as soon as the view exists.
        callback()
    }

    override fun load(callback: () -> Unit) {
        ensureView()
        callback()
    }

    override fun didAppear() {
        // Before preload or load, and after dispose, there is no view, so these calls do nothing.
        adView?.didAppear()
    }

    override fun didDisappear() {
        adView?.didDisappear()
    }

    override fun dispose() {
        adView?.dispose()
        adView = null
    }
}
