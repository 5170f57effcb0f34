/*
 * Base of a list screen over items of type T. The subclass inflates the views and supplies the
 * adapter, opening and deletion, while this class keeps the items, the selection and the toolbar
 * mode. Subclasses push data through showItems, and their holders route taps through tapped and
 * read selected to draw overlays. Every change to the items, the selection or the mode ends in an
 * adapter notification.
 */
package fi.selbenix.maggio.library.ui.editions

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.maggio.library.standalone.databinding.MDeleteItemsToolbarBinding

/**
 * A grid of items that can be opened, or selected and deleted through the delete toolbar; the
 * base of the downloaded-editions and edition-bookmarks screens.
 */
abstract class EditionsListFragment<T> : Fragment() {
    protected var items: List<T> = emptyList()
        private set
    /**
     * Holds items by equality; showItems drops any that are no longer listed, and entering or
     * leaving selection mode empties it.
     */
    protected val selected = mutableSetOf<T>()
    protected var isSelecting = false
        private set
    protected var recyclerView: RecyclerView? = null
    private var toolbar: MDeleteItemsToolbarBinding? = null
    private var emptyView: View? = null

    /**
     * Returns the root view, the list, and the delete toolbar paired with the view shown when the
     * list is empty.
     */
    protected abstract fun inflate(inflater: LayoutInflater, container: ViewGroup?): Triple<View, RecyclerView, Pair<MDeleteItemsToolbarBinding, View>>
    protected abstract fun open(item: T)
    protected abstract fun delete(items: Collection<T>)
    protected abstract val adapter: RecyclerView.Adapter<*>

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val (root, recyclerView, toolbarAndEmpty) = inflate(inflater, container)
        this.recyclerView = recyclerView
        toolbar = toolbarAndEmpty.first
        emptyView = toolbarAndEmpty.second
        recyclerView.adapter = adapter
        toolbarAndEmpty.first.apply {
            mToolbarDeleteItemsButton.setOnClickListener { setSelecting(true) }
            mToolbarDeleteItemsDoneButton.setOnClickListener { setSelecting(false) }
            mToolbarDeleteItemsSelectAllButton.setOnClickListener {
                selected.addAll(items)
                adapter.notifyDataSetChanged()
            }
            // toList passes a snapshot to delete, because setSelecting right after clears the set.
            mToolbarDeleteItemsDeleteButton.setOnClickListener {
                delete(selected.toList())
                setSelecting(false)
            }
        }
        return root
    }

    /**
     * Drops the view references once the view is gone; the items and the selection stay with the
     * fragment.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        recyclerView = null
        toolbar = null
        emptyView = null
    }

    /**
     * Switching mode either way starts with nothing selected and swaps the toolbar's active and
     * inactive groups.
     */
    private fun setSelecting(selecting: Boolean) {
        isSelecting = selecting
        selected.clear()
        toolbar?.mToolbarDeleteItemsEditActive?.visibility = if (selecting) View.VISIBLE else View.GONE
        toolbar?.mToolbarDeleteItemsEditInactive?.visibility = if (selecting) View.GONE else View.VISIBLE
        adapter.notifyDataSetChanged()
    }

    protected fun showItems(items: List<T>) {
        this.items = items
        selected.retainAll(items.toSet())
        emptyView?.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
        adapter.notifyDataSetChanged()
    }

    /** A tap on an item: selects or unselects it while selecting, else opens it. */
    protected fun tapped(item: T) {
        if (!isSelecting) return open(item)
        // remove returns false when the item was not selected, so the same tap adds it instead,
        // toggling it.
        if (!selected.remove(item)) selected.add(item)
        adapter.notifyItemChanged(items.indexOf(item))
    }
}
