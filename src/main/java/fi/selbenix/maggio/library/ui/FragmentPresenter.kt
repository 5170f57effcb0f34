/*
 * Manages fragments in a single container through a FragmentManager. As a CmpPresentationHelper,
 * it also adds and removes plain views in that same container. The present methods replace or add
 * fragments, and most of them record back-stack entries that the pop methods undo. closeFragment
 * removes a fragment immediately and fires a one-shot callback. A listener registered at
 * construction tells visible TabVisibility fragments they are shown again once the back stack
 * empties. After invalidate, every fragment operation does nothing, while the view methods still
 * work.
 */
package fi.selbenix.maggio.library.ui

import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import fi.selbenix.common.Assertions
import fi.selbenix.common.privacypolicy.CmpPresentationHelper
import fi.selbenix.common.ui.tabbar.TabVisibility
import fi.selbenix.maggio.library.standalone.R

class FragmentPresenter(
    private val containerViewId: Int,
    private val containerView: ViewGroup,
    fragmentManager: FragmentManager,
) : CmpPresentationHelper {

    /**
     * This callback is one-shot. Only closeFragment invokes it and then clears it, so it has to be
     * set again before each close.
     */
    var closeCallback: (() -> Unit)? = null

    /**
     * This is null after invalidate. Each fragment method checks it and returns without doing
     * anything when it is null.
     */
    private var fragmentManager: FragmentManager? = null

    // Once the back stack is empty, tells the visible tab fragments that they are shown again.
    private val onBackStackChangedListener = FragmentManager.OnBackStackChangedListener {
        val isStackEmpty = fragmentManager.backStackEntryCount == 0
        if (isStackEmpty) {
            val visibleFragments = fragmentManager.fragments.filter { it.isVisible }
            visibleFragments.forEach { fragment ->
                (fragment as? TabVisibility)?.onTabVisibilityChanged(true)
            }
        }
    }

    init {
        this.fragmentManager = fragmentManager
        // The listener stays registered on this manager until invalidate removes it.
        fragmentManager.addOnBackStackChangedListener(onBackStackChangedListener)
    }

    @JvmOverloads
    fun presentFragment(fragment: Fragment, tag: String, animated: Boolean = false) {
        Assertions.assertMainThread()
        fragmentManager?.let {
            it.beginTransaction().apply {
                setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                if (animated) {
                    // The four animations are enter, exit, pop enter and pop exit, so going back
                    // slides the fragment out downwards.
                    setCustomAnimations(
                        R.anim.m_slide_fade_in_up,
                        R.anim.m_fade_out,
                        R.anim.m_fade_in,
                        R.anim.m_slide_out_down,
                    )
                }
                // replace removes whatever fragment is in the container. The back-stack entry
                // under the same tag lets popFragment bring that fragment back.
                replace(containerViewId, fragment, tag)
                addToBackStack(tag)
                commit()
            }
        }
    }

    fun closeFragment(fragment: Fragment) {
        Assertions.assertMainThread()
        val fragmentManager = fragmentManager ?: return
        fragmentManager.beginTransaction().apply {
            setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE)
            remove(fragment)
            // commitNow removes the fragment synchronously, so the callback runs after the
            // fragment is gone. This removal adds no back-stack entry.
            commitNow()
        }
        closeCallback?.invoke()
        closeCallback = null
    }

    fun invalidate() {
        fragmentManager?.removeOnBackStackChangedListener(onBackStackChangedListener)
        fragmentManager = null
    }

    /**
     * Whether the container view currently has any child views.
     */
    val isPresentingFragment: Boolean
        get() = containerView.childCount > 0

    fun popFragment() {
        Assertions.assertMainThread()
        fragmentManager?.popBackStack()
    }

    fun popToRoot() {
        Assertions.assertMainThread()
        // A null name with INCLUSIVE pops every entry, which triggers the listener's empty-stack
        // case.
        fragmentManager?.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
    }

    fun presentFragmentAsOverlay(fragment: Fragment, tag: String) {
        Assertions.assertMainThread()
        fragmentManager?.let {
            it.beginTransaction().apply {
                setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                setCustomAnimations(
                    R.anim.m_slide_fade_in_up,
                    R.anim.m_fade_out,
                    R.anim.m_fade_in,
                    R.anim.m_slide_out_down,
                )
                // add leaves the fragment underneath attached, so it stays visible below the
                // overlay.
                add(containerViewId, fragment, tag)
                addToBackStack(tag)
                commit()
            }
        }
    }

    fun presentModalFragment(fragment: Fragment, tag: String) {
        Assertions.assertMainThread()
        fragmentManager?.let {
            it.beginTransaction().apply {
                setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                // This replacement gets no back-stack entry of its own.
                replace(containerViewId, fragment, tag)
                commit()
            }
        }
    }

    override fun removeView(view: View) {
        Assertions.assertMainThread()
        if (view.parent != null) {
            containerView.removeView(view)
        }
    }

    override fun showView(view: View) {
        Assertions.assertMainThread()
        // Views that already have a parent are skipped, so calling this twice does not add the
        // view twice.
        if (view.parent == null) {
            // New layout params are set first because a detached view may have none. Both sides
            // are then set to MATCH_PARENT so the view fills the container.
            view.layoutParams = ViewGroup.LayoutParams(0, 0)
            view.layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
            view.layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
            view.bringToFront()
            view.requestLayout()
            containerView.addView(view)
        }
    }
}
