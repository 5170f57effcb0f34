/*
 * Lists the editions downloaded on the device on the shared select-and-delete list, each with its
 * title and cover. Once the view's lifecycle owner exists, it fetches the editions standalone and
 * shows the list. It reloads whenever the deleted-edition flow or the active-downloads flow emits,
 * and also on each resume. reload reads the whole list anew from the downloaded-editions provider
 * each time. Taps open an edition through the standalone's tap handler, and deletions go to its
 * deleter.
 */
package fi.selbenix.maggio.library.ui.editions.downloads

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.common.interfaces.Cancelable
import fi.selbenix.common.rx.valueResult
import fi.selbenix.editions.Edition
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.editions.EditionsStandalone
import fi.selbenix.maggio.library.standalone.databinding.FragmentDownloadedEditionsBinding
import fi.selbenix.maggio.library.standalone.databinding.MDeleteItemsToolbarBinding
import fi.selbenix.maggio.library.standalone.databinding.MRecyclerGridItemIssueBinding
import fi.selbenix.maggio.library.ui.editions.EditionsListFragment
import fi.selbenix.maggio.library.ui.editions.configureCover
import fi.selbenix.maggio.library.ui.editions.product.EditionsGridLayoutManager
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

/** The downloaded editions, newest download first; they open on tap and can be deleted. */
class DownloadedEditionsFragment : EditionsListFragment<Edition>() {
    private var standalone: EditionsStandalone? = null

    override fun inflate(inflater: LayoutInflater, container: ViewGroup?): Triple<View, RecyclerView, Pair<MDeleteItemsToolbarBinding, View>> {
        val binding = FragmentDownloadedEditionsBinding.inflate(inflater, container, false)
        binding.recyclerView.layoutManager = EditionsGridLayoutManager(inflater.context)
        viewLifecycleOwnerLiveData.observe(viewLifecycleOwner) { owner ->
            owner ?: return@observe
            owner.lifecycleScope.launch {
                // Without a standalone nothing is shown, and reload stays a no-op on resume as
                // well.
                val standalone = Provider.editionsStandalone.single.valueResult().getOrNull()?.value ?: return@launch
                this@DownloadedEditionsFragment.standalone = standalone
                reload()
                // Both flows are mapped to Unit, so only the fact of an event matters; collection
                // runs in the view's scope and stops with the view.
                merge(standalone.editionsDeleter.deletedEditionFlow.map { }, standalone.downloadCoordinator.activeDownloadsFlow.map { })
                    .onEach { reload() }
                    .launchIn(owner.lifecycleScope)
            }
        }
        return Triple(binding.root, binding.recyclerView, binding.mDeleteItemsToolbar to binding.empty)
    }

    override fun onResume() {
        super.onResume()
        reload()
    }

    private fun reload() {
        val standalone = standalone ?: return
        // Reads the downloaded list synchronously and unwraps each entry to its edition.
        showItems(standalone.editions.downloadedEditionsProvider.downloadedEditions().map { it.edition })
    }

    override fun open(item: Edition) {
        standalone?.editionTapHandler?.handleTap(item)
    }

    override fun delete(items: Collection<Edition>) {
        // Does not reload by itself; the list changes on the next event of the flows above or on
        // resume.
        items.forEach { standalone?.editionsDeleter?.deleteEdition(it) }
    }

    override val adapter = object : RecyclerView.Adapter<Holder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            Holder(MRecyclerGridItemIssueBinding.inflate(LayoutInflater.from(parent.context), parent, false))

        override fun getItemCount() = items.size

        override fun onBindViewHolder(holder: Holder, position: Int) = holder.bind(items[position])

        override fun onViewRecycled(holder: Holder) = holder.recycle()
    }

    inner class Holder(private val binding: MRecyclerGridItemIssueBinding) : RecyclerView.ViewHolder(binding.root) {
        private var cover: Cancelable? = null
        /**
         * The pending cover request, kept so that a rebind or recycle can withdraw it before it
         * runs.
         */
        private var coverPost: Runnable? = null

        fun bind(edition: Edition) {
            binding.mName.text = edition.title
            binding.mSelectedIssueOverlay.visibility = if (edition in selected) View.VISIBLE else View.GONE
            binding.root.setOnClickListener { tapped(edition) }
            binding.mImage.setOnClickListener { tapped(edition) }
            // Without a standalone the cell shows its title and selection but no cover.
            val coverProvider = standalone?.editions?.editionCoverProvider ?: return
            binding.root.removeCallbacks(coverPost)
            // Posting defers the load until after layout, when configureCover can read a non-zero
            // width; if the width is still 0, it returns null and no cover loads.
            coverPost = Runnable { cover = configureCover(edition, binding, coverProvider) }.also { binding.root.post(it) }
        }

        /**
         * Withdraws a cover request that has not run yet, cancels one in flight, and blanks the
         * image for reuse.
         */
        fun recycle() {
            binding.root.removeCallbacks(coverPost)
            cover?.cancel()
            binding.mImage.setImageBitmap(null)
        }
    }
}
