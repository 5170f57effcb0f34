package fi.selbenix.common.privacypolicy

import android.view.View
import fi.selbenix.common.Log
import java.lang.ref.WeakReference

/**
 * Hands views on to the helper of the current activity, held weakly so that the activity can go.
 */
object CmpPresentationHelperHolder : CmpPresentationHelper {
    private var helper: WeakReference<CmpPresentationHelper>? = null

    fun setPresentationHelper(helper: CmpPresentationHelper?) {
        this.helper = helper?.let { WeakReference(it) }
    }

    override fun showView(view: View) {
        helper?.get()?.showView(view) ?: Log.warn("No presentation helper to show the consent view")
    }

    override fun removeView(view: View) {
        helper?.get()?.removeView(view)
    }
}
