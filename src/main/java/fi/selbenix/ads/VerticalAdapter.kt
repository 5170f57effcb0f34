/*
 * Shows a fixed list of prebuilt native views in a RecyclerView; binding a holder loads its view's
 * image layers and recycling unloads them.
 */
package fi.selbenix.ads

import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

internal class VerticalAdapter(private val nativeViews: List<NativeView>) : RecyclerView.Adapter<NativeViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NativeViewHolder {
        return NativeViewHolder(nativeViews[viewType])
    }

    override fun onViewRecycled(holder: NativeViewHolder) {
        holder.nativeView.unloadImageLayers()
    }

    override fun getItemCount(): Int {
        return nativeViews.count()
    }

    /**
     * A distinct type per position makes onCreateViewHolder pick nativeViews[position], so a
     * holder is only ever reused for the row it was built for.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }

    override fun onBindViewHolder(holder: NativeViewHolder, position: Int) {
        holder.nativeView.loadImageLayers()
    }
}
