/*
 * Backs the drawer's tab list with one row per tab, taking the row count and each row's text from
 * the title provider. A tap on a row passes that row's position to the click callback.
 */
package fi.selbenix.maggio.library.ui.tabs

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.maggio.library.standalone.R

class TabListAdapter(
    private val tabTitleProvider: TabTitleProvider,
    private val layoutInflater: LayoutInflater,
    private val onClickListener: (Int) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    class TabEntryViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val titleLabel: TextView = view.findViewById(R.id.m_tab_entry_title_label)
    }

    override fun getItemCount(): Int {
        return tabTitleProvider.count
    }

    /**
     * The id is just the position, so it identifies the row slot and not the tab's content.
     */
    override fun getItemId(index: Int): Long {
        return index.toLong()
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is TabEntryViewHolder) {
            holder.titleLabel.text = tabTitleProvider.getTitle(position)
        }
        // The listener is set again on every bind, so a recycled row reports its new position and
        // not the one it was first bound to.
        holder.itemView.setOnClickListener {
            onClickListener(position)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Inflated without attaching to the parent, because RecyclerView attaches the row itself.
        return TabEntryViewHolder(
            layoutInflater.inflate(R.layout.m_tab_entry, parent, false)
        )
    }
}
