package fi.selbenix.maggio.library.ui

import android.view.ViewGroup
import fi.selbenix.booklibraryui.databinding.BooklibraryuiMiniplayerBinding
import java.util.WeakHashMap

/** Bindings made once per container view, kept while the view lives. */
object BindingCache {
    val miniplayer: MutableMap<ViewGroup, BooklibraryuiMiniplayerBinding> = WeakHashMap()
}
