package fi.selbenix.common.privacypolicy

/** Puts a consent platform's views on screen and takes them away. */
interface CmpPresentationHelper {
    fun showView(view: android.view.View)

    fun removeView(view: android.view.View)
}
