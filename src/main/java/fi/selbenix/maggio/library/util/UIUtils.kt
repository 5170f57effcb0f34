/*
 * Gathers Android view helpers: app bar scroll flags, system bar insets, dp and pixel conversion,
 * action bar height, scrolling a RecyclerView back to the top, and colouring the status bar from
 * the user's configuration. The inset helpers work as a pair: getSystemBarInsets installs a
 * listener, then calls requestApplyInsetsWhenAttached so insets are dispatched even if the view is
 * not yet in a window. The object holds no state.
 */
package fi.selbenix.maggio.library.util

import android.content.Context
import android.os.Build
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowInsetsController
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalDensity
import androidx.core.graphics.Insets
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.AppBarLayout
import fi.selbenix.common.Helpers
import fi.selbenix.common.utils.ColorUtils
import fi.selbenix.maggio.library.UserProfile

object UIUtils {
    /**
     * Has an effect only when the layout params are AppBarLayout.LayoutParams; enabling sets
     * scroll and enter-always, plus snap if asked, and disabling clears every scroll flag so the
     * bar stays fixed.
     */
    fun ViewGroup?.enableHideBarOnScroll(enableHideBarOnScroll: Boolean, snap: Boolean = false) {
        var layoutParams = this?.layoutParams as? AppBarLayout.LayoutParams ?: null
        layoutParams?.scrollFlags = when (enableHideBarOnScroll) {
            true -> AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL or AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS or
                    when (snap) {
                        true -> AppBarLayout.LayoutParams.SCROLL_FLAG_SNAP
                        false -> 0
                    }
            false -> 0
        }
        // Assigning the params back makes the view pick up the changed flags.
        this?.layoutParams = layoutParams
    }

    /**
     * Runs the block on every inset dispatch with the full insets and their system bar part;
     * returning CONSUMED stops them from reaching child views, and setting the listener replaces
     * any earlier one on this view.
     */
    fun View.getSystemBarInsets(block: (WindowInsetsCompat, Insets) -> Unit) {
        val listener =
            OnApplyWindowInsetsListener { view: View, windowInsets: WindowInsetsCompat ->

                val insets =
                    windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
                block(windowInsets, insets)

                WindowInsetsCompat.CONSUMED
            }

        ViewCompat.setOnApplyWindowInsetsListener(this, listener)
        requestApplyInsetsWhenAttached()
    }

    /**
     * Reads the density from the composition, so it can only be called from a composable.
     */
    @Composable
    fun pxToDp(px: Int) = with(LocalDensity.current) { px.toDp() }


    fun View.requestApplyInsetsWhenAttached() {
        if (isAttachedToWindow) {
            // We're already attached, just request as normal
            requestApplyInsets()
        } else {
            // We're not attached to the hierarchy, add a listener to
            // request when we are
            addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(v: View) {
                    // Removing itself first means the request happens on the first attach only.
                    v.removeOnAttachStateChangeListener(this)
                    v.requestApplyInsets()
                }

                override fun onViewDetachedFromWindow(v: View) = Unit
            })
        }
    }

    /**
     * When the theme lacks actionBarSize this returns WRAP_CONTENT, a negative constant usable as
     * a layout size but not as a pixel height.
     */
    fun actionBarSize(context: Context): Int {
        val typedValue = TypedValue()
        return if (context.theme.resolveAttribute(
                android.R.attr.actionBarSize,
                typedValue,
                true
            )
        ) {
            TypedValue.complexToDimensionPixelSize(
                typedValue.data,
                context.resources.displayMetrics
            )
        } else {
            ViewGroup.LayoutParams.WRAP_CONTENT
        }
    }

    fun convertDpToPixels(context: Context, dp: Int): Int {
        return Helpers.convertDpToPixels(context, dp).toInt()
    }

    fun scrollRecyclerViewToTop(recyclerView: RecyclerView?) {
        if (recyclerView == null) {
            return
        }

        val firstChildPosition = recyclerView.getChildLayoutPosition(recyclerView.getChildAt(0))
        val scrollThreshold = recyclerView.childCount * 3
        // When the first visible item is more than three screens of children away, jump there
        // first so the smooth scroll animates only a short way: 10 visible children with first
        // position 500 jump to position 30.
        if (firstChildPosition > scrollThreshold) {
            recyclerView.scrollToPosition(scrollThreshold)
        }

        // SNAP_TO_START ends with item 0 aligned to the top edge rather than just made visible.
        val smoothScroller: RecyclerView.SmoothScroller = object : LinearSmoothScroller(recyclerView.context) {
            override fun getVerticalSnapPreference(): Int {
                return SNAP_TO_START
            }
        }

        smoothScroller.setTargetPosition(0)
        recyclerView.layoutManager?.startSmoothScroll(smoothScroller)
    }

    fun scrollRecyclerViewToTopWithCollapsibleSections(recyclerView: RecyclerView?) {
        if (recyclerView == null) {
            return
        }

        val firstChildPosition = recyclerView.getChildLayoutPosition(recyclerView.getChildAt(0))
        val scrollThreshold = recyclerView.childCount * 3
        if (firstChildPosition > scrollThreshold) {
            recyclerView.scrollToPosition(scrollThreshold)
        }

        // Scrolls up by a fixed 10000 pixels instead of targeting position 0.
        recyclerView.smoothScrollBy(0, -10000)
    }

    fun setStatusBarColorFromAppconfig(window: Window, userProfile: UserProfile) {
        // The top bar colour wins, then the tab bar colour, then the primary dark colour.
        val statusBarColor = userProfile.appConfig?.topBarConfig?.backgroundColor ?:
        userProfile.uiConfiguration.colorsConfiguration.colorTabBarBackground ?:
        userProfile.uiConfiguration.colorsConfiguration.colorPrimaryDark

        // update background color
        val statusBarColorInt = statusBarColor.colorForCurrentTheme(window.context)
        window.setStatusBarColor(statusBarColorInt)

        // update status bar font appearance
        val backgroundBrightness = ColorUtils.perceivedBrightness(statusBarColorInt)
        // Backgrounds brighter than 0.8 get the light status bar appearance, meaning dark icons.
        // From R on, only that flag is masked and other appearance flags stay; older versions
        // assign systemUiVisibility, which replaces all its flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val updatedFontWindowInsetFlags = if (backgroundBrightness > 0.8) WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS else 0
            window.decorView.windowInsetsController?.setSystemBarsAppearance(
                updatedFontWindowInsetFlags,
                WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
            )
        } else {
            window.decorView.systemUiVisibility = if (backgroundBrightness > 0.8) View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR else 0
        }
    }
}
