/*
 * Sets spacing around springboard items shown through a `ConcatAdapter`, picking the offsets by
 * the item's view type. The item's position inside its own child adapter gives its grid column and
 * row. Each column's horizontal gap is split so that outer edges get the full spacing and every
 * column gets the same total.
 */
package fi.selbenix.maggio.library.ui.editions.product

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.editions.springboard.EditionsSpringboardFragmentViewType

internal class SpringboardMarginDecoration(private val layoutManager: GridLayoutManager) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val concatAdapter = parent.adapter as? ConcatAdapter ?: return
        val adapterPosition = parent.getChildAdapterPosition(view)
        // Items without an adapter position, such as ones being removed, keep zero offsets.
        if (adapterPosition == RecyclerView.NO_POSITION) return
        val viewHolder = parent.getChildViewHolder(view)

        val viewType = parent.adapter?.getItemViewType(adapterPosition) ?: return

        // Position of the item within the child adapter that holds it
        var relativePosition = -1
        // If no child adapter claims the holder, the relative position stays -1.
        for (childAdapter in concatAdapter.adapters) {
            relativePosition = concatAdapter.findRelativeAdapterPositionIn(childAdapter, viewHolder, adapterPosition)
            if (relativePosition != -1) {
                break
            }
        }

        val spacing = view.resources.getDimensionPixelSize(R.dimen.m_springboard_grid_view_spacing)
        // The view type must be an ordinal of `EditionsSpringboardFragmentViewType`; any other
        // value throws an index error.
        val itemViewType = EditionsSpringboardFragmentViewType.values()[viewType]

        when (itemViewType) {
            EditionsSpringboardFragmentViewType.EDITORIAL_HEADER -> {
                outRect.set(spacing, spacing / 2, spacing, spacing / 2)
            }
            EditionsSpringboardFragmentViewType.PRODUCT -> {
                val spanCount = layoutManager.spanCount
                val column = relativePosition % spanCount
                val row = relativePosition / spanCount

                // Example with spacing 30 and 3 spans: column 0 gets left 30 and right 10, column
                // 1 gets 20 and 20, and column 2 gets 10 and 30. Each column totals 40.
                outRect.left = spacing - column * spacing / spanCount
                outRect.right = (column + 1) * spacing / spanCount

                // Only the first grid row gets the full spacing above it; later rows rely on the
                // half spacing below the row before.
                if (row == 0) {
                    outRect.top = spacing
                } else {
                    outRect.top = spacing / 2
                }

                outRect.bottom = spacing / 2
            }
            EditionsSpringboardFragmentViewType.EDITION -> {
                // Subtracts 1, so the child adapter's first item is not counted as a grid cell:
                // relative position 1 lands in column 0.
                val column = (relativePosition - 1) % layoutManager.spanCount
                val spanCount = layoutManager.spanCount
                outRect.left = spacing - column * spacing / spanCount
                outRect.right = (column + 1) * spacing / spanCount

                outRect.top = spacing / 2
                outRect.bottom = outRect.top
            }
        }
    }
}
