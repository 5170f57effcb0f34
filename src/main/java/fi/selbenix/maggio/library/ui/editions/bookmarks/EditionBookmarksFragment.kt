/*
 * Lists the bookmarked pages, each with its description, page number and edition cover, on the
 * shared select-and-delete list. Bookmarks come from the bookmarks provider: reload shows the last
 * known list at once, then the loaded one. The editions standalone is fetched once the view's
 * lifecycle owner exists. Until then taps open nothing and cells show no cover. Opening an item
 * and loading its cover both look the edition up by the bookmark's issue UUID.
 */
package fi.selbenix.maggio.library.ui.editions.bookmarks

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.common.IntSize
import fi.selbenix.common.interfaces.Cancelable
import fi.selbenix.common.rx.valueResult
import fi.selbenix.editions.editionAsync
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.bookmarks.Bookmark
import fi.selbenix.maggio.library.bookmarks.BookmarksProvider
import fi.selbenix.maggio.library.editions.EditionsStandalone
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.standalone.databinding.BookmarkCellBinding
import fi.selbenix.maggio.library.standalone.databinding.FragmentEditionBookmarksBinding
import fi.selbenix.maggio.library.standalone.databinding.MDeleteItemsToolbarBinding
import fi.selbenix.maggio.library.ui.editions.EditionsListFragment
import fi.selbenix.maggio.library.ui.editions.product.EditionsGridLayoutManager
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** The bookmarked edition pages; a tap opens the edition at the page. */
class EditionBookmarksFragment : EditionsListFragment<Bookmark>() {
    private var standalone: EditionsStandalone? = null
    /**
     * Read anew on each use, so it is null whenever Provider.async is, and every user then returns
     * without doing anything.
     */
    private val bookmarksProvider: BookmarksProvider? get() = Provider.async?.bookmarksProvider

    override fun inflate(inflater: LayoutInflater, container: ViewGroup?): Triple<View, RecyclerView, Pair<MDeleteItemsToolbarBinding, View>> {
        val binding = FragmentEditionBookmarksBinding.inflate(inflater, container, false)
        binding.recyclerView.layoutManager = EditionsGridLayoutManager(inflater.context)
        // Waits for the view's lifecycle owner, so the launched work is cancelled together with
        // the view.
        viewLifecycleOwnerLiveData.observe(viewLifecycleOwner) { owner ->
            owner ?: return@observe
            owner.lifecycleScope.launch {
                // A failed or empty result leaves standalone null; the reload after it still shows
                // the bookmarks, only without covers.
                standalone = Provider.editionsStandalone.single.valueResult().getOrNull()?.value
                reload()
            }
        }
        return Triple(binding.root, binding.recyclerView, binding.mDeleteItemsToolbar to binding.empty)
    }

    /**
     * Refreshes the list each time the screen comes back to the foreground.
     */
    override fun onResume() {
        super.onResume()
        reload()
    }

    private fun reload() {
        val provider = bookmarksProvider ?: return
        // The cached list, when the provider has one, shows before the load finishes; a null load
        // result keeps what is already shown.
        provider.getLastBookmarks()?.let { showItems(it) }
        provider.load { bookmarks -> bookmarks?.let { showItems(it) } }
    }

    override fun open(item: Bookmark) {
        val standalone = standalone ?: return
        lifecycleScope.launch {
            // A malformed issue UUID makes fromString throw; runCatching turns that into null, as
            // with a failed lookup, and nothing opens.
            val edition = runCatching { standalone.editions.editionProvider.editionAsync(UUID.fromString(item.issueUuid)) }.getOrNull()
                ?: return@launch
            standalone.editionTapHandler.handleTap(edition, item.pageNumber)
        }
    }

    override fun delete(items: Collection<Bookmark>) {
        val provider = bookmarksProvider ?: return
        // Removes each bookmark by page number and issue UUID and reloads after each removal, so
        // deleting three bookmarks reloads three times.
        items.forEach { bookmark -> provider.removeBookmark(bookmark.pageNumber, bookmark.issueUuid) { reload() } }
    }

    override val adapter = object : RecyclerView.Adapter<Holder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            Holder(BookmarkCellBinding.inflate(LayoutInflater.from(parent.context), parent, false))

        override fun getItemCount() = items.size

        override fun onBindViewHolder(holder: Holder, position: Int) = holder.bind(items[position])

        override fun onViewRecycled(holder: Holder) = holder.recycle()
    }

    inner class Holder(private val binding: BookmarkCellBinding) : RecyclerView.ViewHolder(binding.root) {
        private var cover: Cancelable? = null
        private var coverJob: Job? = null

        fun bind(bookmark: Bookmark) {
            binding.mName.text = bookmark.description
            binding.mProgressText.text = binding.root.context.getString(R.string.ui_edition_page, bookmark.pageNumber)
            binding.mSelectedIssueOverlay.visibility = if (bookmark in selected) View.VISIBLE else View.GONE
            binding.root.setOnClickListener { tapped(bookmark) }
            val standalone = standalone ?: return
            // A recycled holder can be rebound before its earlier cover job ends; cancelling that
            // job stops it from setting a cover that belongs to another bookmark.
            coverJob?.cancel()
            coverJob = lifecycleScope.launch {
                val edition = runCatching { standalone.editions.editionProvider.editionAsync(UUID.fromString(bookmark.issueUuid)) }.getOrNull()
                    ?: return@launch
                // Sizes the cover to the cell's width at the cover's aspect ratio: a 300 px cell
                // and a 600×800 cover ask for 300×400. A cell not yet laid out (width 0) gets no
                // cover, and coerceAtLeast(1) keeps a zero cover width from dividing by zero.
                val width = binding.root.width.takeIf { it > 0 } ?: return@launch
                cover = standalone.editions.editionCoverProvider.coverBitmapForEdition(
                    edition, IntSize(width, width * edition.coverSize.height / edition.coverSize.width.coerceAtLeast(1)),
                ) { bitmap, _ -> binding.mImage.setImageBitmap(bitmap) }
            }
        }

        /**
         * Runs when the holder is recycled: it stops the lookup and the bitmap load and clears the
         * image, so the next bind starts blank.
         */
        fun recycle() {
            coverJob?.cancel()
            cover?.cancel()
            binding.mImage.setImageBitmap(null)
        }
    }
}
