package fi.selbenix.common

import android.view.View

/** One ad placement made by an [AdViewProvider]. */
interface AdViewContainer {
    /** The ad's view; null until the ad has loaded. */
    val view: View?

    /** Starts fetching the ad ahead of showing it. */
    fun preload(callback: () -> Unit)

    /** Loads the ad; [callback] runs when it is ready to show. */
    fun load(callback: () -> Unit)

    fun didAppear()

    fun didDisappear()

    /** Releases the ad; the container is not used after this. */
    fun dispose()
}
