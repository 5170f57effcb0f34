/*
 * Shows one archive section as a header row at position 0, followed by one cover cell per edition
 * when the section is expanded. A click on the header flips the collapsed state and rebinds the
 * whole adapter. Expanding a section whose edition list is empty emits the section on
 * sectionExpandedFlow, so the caller can load it and set sectionModel, which rebinds again. Taps
 * on cover cells come out through editionTappedFlow. Download progress reaches visible cells
 * through a collector started in init, which walks the attached RecyclerView's children, so it
 * only has effect between attach and detach.
 */
package fi.selbenix.maggio.library.ui.editions.product

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.editions.Edition
import fi.selbenix.editions.EditionCoverBitmapProvider
import fi.selbenix.maggio.library.editions.EditionsDownloadCoordinator
import fi.selbenix.maggio.library.standalone.databinding.MEditionsSectionHeaderBinding
import fi.selbenix.maggio.library.standalone.databinding.MRecyclerGridItemIssueBinding
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

/**
 * A section of the product archive: a header that collapses and expands it, then its editions.
 * Expanding a section whose editions are not loaded yet asks for them on [sectionExpandedFlow].
 */
internal class EditionsCollapsibleSectionAdapter(
    context: Context,
    private val coverProvider: EditionCoverBitmapProvider,
    private val downloadCoordinator: EditionsDownloadCoordinator,
    private val scope: CoroutineScope,
    section: EditionsSection,
    private var isCollapsed: Boolean,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), EditionTapSource {
    private val layoutInflater = LayoutInflater.from(context)
    /**
     * This flow is handed to every EditionViewHolder, so all cells of the section emit into one
     * flow.
     */
    private val mutableEditionTappedFlow = MutableSharedFlow<Edition>()
    override val editionTappedFlow: SharedFlow<Edition> = mutableEditionTappedFlow.asSharedFlow()
    /**
     * The default MutableSharedFlow has no replay, so an expansion emitted while nothing collects
     * is lost.
     */
    private val mutableSectionExpandedFlow = MutableSharedFlow<EditionsSection>()
    val sectionExpandedFlow: Flow<EditionsSection> = mutableSectionExpandedFlow.asSharedFlow()
    /**
     * This is set only while the adapter is attached; while it is null the download collector
     * skips each emission.
     */
    private var recyclerView: RecyclerView? = null

    /**
     * Replacing the model rebinds every row, the header title included.
     */
    var sectionModel: EditionsSection = section
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    init {
        // This runs for the scope's lifetime. Each emission maps edition ids to download
        // information, and a missing id gives null, which resets that cell's progress view.
        downloadCoordinator.activeDownloadsFlow.onEach { downloads ->
            val recyclerView = recyclerView ?: return@onEach
            for (index in 0 until recyclerView.childCount) {
                // The children are not filtered by adapter, so cells of other kinds are skipped by
                // the cast and recycled cells by their null edition.
                val holder = recyclerView.getChildViewHolder(recyclerView.getChildAt(index)) as? EditionViewHolder ?: continue
                val edition = holder.edition ?: continue
                // Cells whose edition is not in this section are left untouched.
                if (edition in sectionModel.editions) holder.updateDownloadInformation(downloads[edition.id])
            }
        }.launchIn(scope)
    }

    fun updateVisibleItems(isCollapsed: Boolean) {
        this.isCollapsed = isCollapsed
        notifyDataSetChanged()
    }

    private fun toggle() {
        updateVisibleItems(!isCollapsed)
        // This is checked after the flip. Only a section that is now expanded and has no editions
        // emits; collapsing, or expanding an already loaded section, emits nothing.
        if (!isCollapsed && sectionModel.editions.isEmpty()) {
            scope.launch { mutableSectionExpandedFlow.emit(sectionModel) }
        }
    }

    /**
     * The header always counts: collapsed gives 1, and expanded with 12 editions gives 13.
     */
    override fun getItemCount(): Int = 1 + if (isCollapsed) 0 else sectionModel.editions.size

    override fun getItemViewType(position: Int): Int =
        if (position == 0) EditionsProductFragmentViewType.HEADER.ordinal else EditionsProductFragmentViewType.EDITION.ordinal

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        if (viewType == EditionsProductFragmentViewType.HEADER.ordinal) {
            HeaderViewHolder(MEditionsSectionHeaderBinding.inflate(layoutInflater, parent, false))
        } else {
            EditionViewHolder(MRecyclerGridItemIssueBinding.inflate(layoutInflater, parent, false), coverProvider, mutableEditionTappedFlow, scope)
        }

    /**
     * Position 0 is the header, and position n maps to edition n - 1 together with its current
     * download information, or null.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is HeaderViewHolder -> holder.bind()
            is EditionViewHolder -> sectionModel.editions[position - 1].let { holder.bind(it, downloadCoordinator.getActiveDownloads()[it.id]) }
        }
    }

    /**
     * Recycling cancels the cell's cover load before the view is reused.
     */
    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        (holder as? EditionViewHolder)?.recycle()
        super.onViewRecycled(holder)
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        this.recyclerView = recyclerView
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        this.recyclerView = null
    }

    inner class HeaderViewHolder(private val binding: MEditionsSectionHeaderBinding) : RecyclerView.ViewHolder(binding.root) {
        fun bind() {
            binding.mSectionTitle.text = sectionModel.title
            // The indicator is at 0 degrees when collapsed and 90 when expanded.
            binding.mSectionIndicator.rotation = if (isCollapsed) 0f else 90f
            // The listener is set again on each bind, and toggle works on the adapter's current
            // state.
            binding.root.setOnClickListener { toggle() }
        }
    }
}
