package fi.selbenix.common.utils

import android.content.res.Resources
import android.graphics.drawable.Drawable
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

object CompatUtils {
    /** The manager of [fragment]'s own child fragments, or null when the fragment is not attached. */
    @JvmStatic
    fun getCompatFragmentManager(fragment: Fragment): FragmentManager? =
        if (fragment.isAdded) fragment.childFragmentManager else null

    @JvmStatic
    fun getDrawableCompat(resources: Resources, id: Int): Drawable? = ResourcesCompat.getDrawable(resources, id, null)
}
