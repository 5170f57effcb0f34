package fi.selbenix.maggio.library.ui

import android.view.ViewGroup
import fi.selbenix.booklibraryui.databinding.BooklibraryuiMiniplayerBinding
import fi.selbenix.maggio.library.standalone.R

/**
 * Bindings made once per container view. Each is kept in a tag of its container, so it goes with
 * the view (a map keyed by the view would be held by the binding's views, which hold their parent).
 */
object BindingCache {
    val miniplayer = TagCache<BooklibraryuiMiniplayerBinding>(R.id.m_top_bar_miniplayer_container)

    class TagCache<T : Any>(private val key: Int) {
        @Suppress("UNCHECKED_CAST")
        fun getOrPut(container: ViewGroup, create: () -> T): T =
            container.getTag(key) as T? ?: create().also { container.setTag(key, it) }
    }
}
