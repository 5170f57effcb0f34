/*
 * Sets the margins of each row in the product archive grid. The latest edition and the section
 * headers get full side spacing. Edition cells get side spacing split by column so that every gap
 * between cells comes out equal.
 */
package fi.selbenix.maggio.library.ui.editions.product

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.maggio.library.standalone.R

/** Even spacing around the latest edition, the section headers and the edition cells. */
internal class EditionsProductFragmentMarginDecoration(private val layoutManager: GridLayoutManager) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        // A view with no adapter position, such as one being removed, keeps whatever outRect
        // holds.
        if (position == RecyclerView.NO_POSITION) return
        val spacing = view.resources.getDimensionPixelSize(R.dimen.m_springboard_grid_view_spacing)
        when (parent.adapter?.getItemViewType(position)) {
            EditionsProductFragmentViewType.EDITION.ordinal -> {
                val spanCount = layoutManager.spanCount
                val column = layoutManager.spanSizeLookup.getSpanIndex(position, spanCount)
                // With spacing 16 and 3 spans, column 0 gets left 16 and right 5, column 1 gets 11
                // and 10, and column 2 gets 6 and 16. Each inner gap is then 5 + 11 = 10 + 6 = 16,
                // matching the outer edges.
                outRect.set(spacing - column * spacing / spanCount, spacing / 2, (column + 1) * spacing / spanCount, spacing / 2)
            }
            else -> outRect.set(spacing, spacing / 2, spacing, spacing / 2)
        }
    }
}
