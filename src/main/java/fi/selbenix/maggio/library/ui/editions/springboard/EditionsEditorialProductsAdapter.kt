/*
 * Shows an editorial title header followed by a grid of editions, and keeps each edition's
 * download state current. Position 0 is always the header, and every later position maps to the
 * edition one index lower in editorialProductsContent. Active downloads are collected from the
 * download coordinator for the life of the given scope and pushed into whichever RecyclerView is
 * attached at that moment. Taps on edition cells are published through editionTappedFlow, which
 * the edition view holders feed through the shared mutable flow.
 */
package fi.selbenix.maggio.library.ui.editions.springboard

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.common.appconfig.ColorGroup
import fi.selbenix.editions.Edition
import fi.selbenix.editions.EditionCoverBitmapProvider
import fi.selbenix.maggio.library.editions.EditionsDownloadCoordinator
import fi.selbenix.maggio.library.standalone.databinding.MRecyclerGridItemIssueBinding
import fi.selbenix.maggio.library.standalone.databinding.SpringboardEditorialProductsHeaderBinding
import fi.selbenix.maggio.library.ui.editions.springboard.EditionsSpringboardFragmentViewType.EDITION
import fi.selbenix.maggio.library.ui.editions.springboard.EditionsSpringboardFragmentViewType.EDITORIAL_HEADER
import fi.selbenix.maggio.library.ui.editions.springboard.EditionsSpringboardFragmentViewType.PRODUCT
import fi.selbenix.maggio.library.ui.editions.updateDownloadInformation
import fi.selbenix.maggio.library.ui.editions.product.EditionTapSource
import fi.selbenix.maggio.library.ui.editions.product.EditionViewHolder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

internal class EditionsEditorialProductsAdapter(
    context: Context,
    private val coverProvider: EditionCoverBitmapProvider,
    private val editorialProductsContent: EditorialProductsContent,
    private val downloadCoordinator: EditionsDownloadCoordinator,
    private val scope: CoroutineScope,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), EditionTapSource {
    private val layoutInflater = LayoutInflater.from(context)
    private var recyclerView: RecyclerView? = null

    /**
     * Has no replay or buffer, so a tap emitted while nobody collects editionTappedFlow is
     * dropped.
     */
    private val mutableEditionTappedFlow = MutableSharedFlow<Edition>()

    override val editionTappedFlow: SharedFlow<Edition> = mutableEditionTappedFlow.asSharedFlow()

    init {
        // Collection lasts as long as scope; updates that arrive while no RecyclerView is attached
        // are skipped.
        downloadCoordinator.activeDownloadsFlow.onEach { downloadInformationMap ->
            val recyclerView = recyclerView ?: return@onEach
            for (downloadInformation in downloadInformationMap.values) {
                recyclerView.updateDownloadInformation(downloadInformation)
            }
        }.launchIn(scope)
    }

    override fun getItemCount(): Int {
        // The extra item is the header, so an empty editions list still yields one row.
        return editorialProductsContent.editions.size + 1
    }

    override fun getItemViewType(position: Int): Int {
        return if (position == 0) {
            // Only the header uses position 0; every other position is an edition cell.
            EDITORIAL_HEADER.ordinal
        } else {
            EDITION.ordinal
        }
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        // Kept so the download collector in init can reach the visible item views.
        this.recyclerView = recyclerView
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is HeaderViewHolder -> holder.bind(editorialProductsContent.title, editorialProductsContent.titleColor)
            is EditionViewHolder -> {
                // Subtract one for the header: position 1 binds editions[0] and position 3 binds
                // editions[2].
                val edition = editorialProductsContent.editions[position - 1]
                // Null when the edition has no active download.
                val editionDownloadInformation = downloadCoordinator.getActiveDownloads()[edition.id]
                holder.bind(edition, editionDownloadInformation)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // viewType is an enum ordinal produced by getItemViewType, which never returns PRODUCT, so
        // that branch only fails loudly if it is ever reached.
        return when (EditionsSpringboardFragmentViewType.values()[viewType]) {
            PRODUCT -> error("Latest edition should not be in a section")
            EDITORIAL_HEADER -> {
                val binding = SpringboardEditorialProductsHeaderBinding.inflate(layoutInflater, parent, false)
                HeaderViewHolder(binding)
            }
            EDITION -> {
                val binding = MRecyclerGridItemIssueBinding.inflate(layoutInflater, parent, false)
                EditionViewHolder(binding, coverProvider, mutableEditionTappedFlow, scope)
            }
        }
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        this.recyclerView = null
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        // Header holders need no cleanup; only edition holders are recycled.
        if (holder is EditionViewHolder) {
            holder.recycle()
        }
        super.onViewRecycled(holder)
    }

    inner class HeaderViewHolder(private val binding: SpringboardEditorialProductsHeaderBinding) :
        RecyclerView.ViewHolder(binding.root) {
        fun bind(title: String?, titleColor: ColorGroup?) {
            binding.title.text = title
            // A null color leaves the text color unchanged.
            titleColor?.let { binding.title.setTextColor(it.colorForCurrentTheme(binding.root.context)) }
        }
    }
}
