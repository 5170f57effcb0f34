/*
 * Forwards ViewPager page selections to listeners and remembers the last selected position in
 * currentPage. Listeners are held through weak references, so registering one does not keep it
 * alive. A cleared reference stays in the list, but it is skipped during notification because
 * get() then returns null.
 */
package fi.selbenix.maggio.library.ui

import androidx.viewpager.widget.ViewPager
import java.lang.ref.WeakReference

class FrontSectionChangeNotifier : ViewPager.SimpleOnPageChangeListener() {
    var currentPage: Int = 0
    /**
     * Cleared references are never pruned, so this list only shrinks through removeListener.
     */
    val listeners = mutableListOf<WeakReference<FrontSectionChangeNotifierListener>>()

    fun addListener(listener: FrontSectionChangeNotifierListener) {
        // Make sure the same listener doesn't get added multiple times.

        val existing = listeners.any { it.get() === listener }
        if (!existing)
            listeners += WeakReference(listener)
    }

    override fun onPageSelected(position: Int) {
        var l: FrontSectionChangeNotifierListener?
        this.currentPage = position
        for (ref in listeners) {
            l = ref.get()
            l?.onPageSelected(position)
        }
    }

    fun removeListener(listener: FrontSectionChangeNotifierListener) {
        val iter = listeners.iterator()

        while (iter.hasNext()) {
            val wr = iter.next()
            if (wr.get() === listener) {
                // Removing through the list rather than the iterator is only safe because break
                // ends iteration at once; advancing the iterator afterwards would throw
                // ConcurrentModificationException.
                listeners.remove(wr)
                break
            }
        }
    }

    interface FrontSectionChangeNotifierListener {
        fun onPageSelected(position: Int)
    }
}
