/*
 * Extends the app bar scrolling behavior so that a block can react each time the app bar moves.
 * The block receives the app bar view, for every child or only for viewToConfigure.
 */
package fi.selbenix.maggio.library.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.google.android.material.appbar.AppBarLayout

class ConfigurableScrollingViewBehavior(context: Context, attrs: AttributeSet? = null, private val viewToConfigure: View? = null, private val hideBarOnScrollBehaviorBlock: ((showHideAppbar: View) -> Unit)? = null): AppBarLayout.ScrollingViewBehavior(context, attrs) {

    override fun onDependentViewChanged(parent: CoordinatorLayout, child: View, dependency: View): Boolean {
        val isAppbarDependency = dependency is AppBarLayout
        // Without a viewToConfigure the block runs for any child, otherwise only for that view.
        val isDifferentThenViewToConfigure = viewToConfigure != null && !child.equals(viewToConfigure)
        if (isAppbarDependency && !isDifferentThenViewToConfigure) {
            // The block runs before the superclass repositions the child.
            hideBarOnScrollBehaviorBlock?.invoke(dependency)
            super.onDependentViewChanged(parent, child, dependency)
            // Both branches ignore the superclass result and return false, so the parent is told
            // the child did not change.
            return false
        } else {
            super.onDependentViewChanged(parent, child, dependency)
        }

        return false
    }
}
