/*
 * Shows a product's editions in a grid: a latest-edition item on top, then one collapsible section
 * per section of the model. The init block sets up the recycler view, its layout manager and the
 * refresh container. It then collects the content provider's flow, and each update either rebuilds
 * the adapters or updates them in place. Tap and section-expanded events from the adapters are
 * merged into two jobs, which are restarted on every rebuild. The adapter property is shared by
 * the span lookup, the orientation listener and scrollToId.
 */
package fi.selbenix.maggio.library.ui.editions.product

import android.content.Context
import android.view.View
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.maggio.library.editions.EditionsStandalone
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.standalone.databinding.MFragmentEditionsProductBinding
import fi.selbenix.maggio.library.ui.RefreshableEditionsContainerController
import fi.selbenix.maggio.library.ui.config.LibraryEditionsDisplayConfig
import fi.selbenix.maggio.library.ui.config.UiConfiguration
import fi.selbenix.maggio.library.util.LocaleContext
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.onEach

/**
 * Lives as long as the binding it fills, with every coroutine launched into the given
 * lifecycleScope.
 */
class EditionsProductController(
    private val context: Context,
    private val editionsStandalone: EditionsStandalone,
    private val lifecycleScope: LifecycleCoroutineScope,
    private val productTags: List<String>,
    private val localeContext: LocaleContext,
    val binding: MFragmentEditionsProductBinding,
    private val uiConfiguration: UiConfiguration,
    private val libraryEditionsDisplayConfig: LibraryEditionsDisplayConfig?,
) {

    /**
     * Latest model received from the content provider, or null before the first update or when the
     * update carries none; scrollToId reads it to decide whether an edition is already loaded.
     */
    private var model: EditionsProductModel? = null

    /**
     * The ConcatAdapter currently attached to the recycler view; an empty one is installed during
     * setup, before any content arrives.
     */
    private var adapter: ConcatAdapter? = null

    private var refreshController: RefreshableEditionsContainerController? = null

    private var contentProvider: EditionsProductFragmentContentProvider? = null

    /**
     * Kept so each rebuild can cancel the collection over the previous adapters' flows before
     * starting a new one.
     */
    private var editionTappedJob: Job? = null

    private var sectionExpandedJob: Job? = null

    private val downloadReadButtonTitleProvider: DownloadReadButtonTitleProvider = DownloadReadButtonTitleProvider(
        localeContext,
        editionsStandalone.editions.downloadedEditionsProvider,
    )

    /**
     * The recycler view and its layout manager are set up before the content flow is collected, so
     * the first update already has a view to fill.
     */
    init {
        binding.mEmpty.text = localeContext.getString(R.string.ui_issues_empty_text)

        setupView()
        setupDataSource()
    }

    private fun createAdapters(
        model: EditionsProductModel?,
        editionsStandalone: EditionsStandalone,
        uiConfiguration: UiConfiguration,
        libraryEditionsDisplayConfig: LibraryEditionsDisplayConfig?,
    ) {
        // Stays empty when the model is null, which leads to the empty text being shown instead of
        // the list.
        var adapters = listOf<RecyclerView.Adapter<*>>()
        model?.let { description ->
            val latestEdition =
                LatestEditionAdapter(context, description.latestEdition, editionsStandalone.editions.editionCoverProvider, editionsStandalone.downloadCoordinator, editionsStandalone.editionsDeleter, lifecycleScope, uiConfiguration, libraryEditionsDisplayConfig) { downloadReadButtonTitleProvider.buttonTitleForProduct(description.latestEdition) }
            // A section starts collapsed exactly when its model has no editions yet.
            val sectionAdapters = description.sections.mapIndexed { index, section ->
                EditionsCollapsibleSectionAdapter(context, editionsStandalone.editions.editionCoverProvider, editionsStandalone.downloadCoordinator, lifecycleScope, section, description.sections[index].editions.isEmpty())
            }
            adapters = listOf(latestEdition) + sectionAdapters
        }

        binding.mLoading.visibility = View.GONE
        if (adapters.isEmpty()) {
            binding.mRecyclerView.visibility = View.GONE
            binding.mEmpty.visibility = View.VISIBLE
        } else {
            binding.mRecyclerView.visibility = View.VISIBLE
            binding.mEmpty.visibility = View.GONE
        }

        editionTappedJob?.cancel()
        // Every adapter must implement EditionTapSource, or this cast throws; a tap from any
        // adapter opens that edition.
        editionTappedJob = adapters.map { it as EditionTapSource }.map { it.editionTappedFlow }.merge().onEach { edition ->
            editionsStandalone.openEdition(edition)
        }.launchIn(lifecycleScope)

        sectionExpandedJob?.cancel()
        // Only the section adapters report expansion, and each expansion is passed to the content
        // provider to load that section.
        sectionExpandedJob = adapters.mapNotNull { it as? EditionsCollapsibleSectionAdapter }.map { it.sectionExpandedFlow }.merge().onEach {
            contentProvider?.updateWithExpandedSection(it)
        }.launchIn(lifecycleScope)

        // View types are not isolated, so the child adapters' own view types reach the span lookup
        // unchanged and can be compared with the enum ordinals.
        ConcatAdapter(ConcatAdapter.Config.Builder().setIsolateViewTypes(false).setStableIdMode(ConcatAdapter.Config.StableIdMode.NO_STABLE_IDS).build(), adapters).let { concatAdapter ->
            adapter = concatAdapter
            binding.mRecyclerView.adapter = concatAdapter
        }
    }

    private fun setupDataSource() {
        contentProvider = EditionsProductFragmentContentProvider(productTags, editionsStandalone, lifecycleScope, localeContext).apply {
            contentFlow.onEach {
                updateContent(it, editionsStandalone)
            }.launchIn(lifecycleScope)
        }
    }

    private fun setupRecyclerView() {
        ConcatAdapter(ConcatAdapter.Config.Builder().setIsolateViewTypes(false).setStableIdMode(ConcatAdapter.Config.StableIdMode.NO_STABLE_IDS).build()).let { concatAdapter ->
            adapter = concatAdapter;
            binding.mRecyclerView.adapter = concatAdapter
        }
        val layoutManager = EditionsGridLayoutManager(context).apply {
            spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int {
                    // Falls back to one column while there is no adapter or no child adapters.
                    val concatAdapter = adapter ?: return 1
                    if (concatAdapter.adapters.isEmpty()) {
                        return 1
                    }
                    // With a span count of 3, the latest edition and each header take a whole row,
                    // while editions sit three to a row; any other view type is a hard error.
                    return when (concatAdapter.getItemViewType(position)) {
                        EditionsProductFragmentViewType.LATEST_EDITION.ordinal, EditionsProductFragmentViewType.HEADER.ordinal -> spanCount
                        EditionsProductFragmentViewType.EDITION.ordinal -> 1
                        else -> throw IllegalStateException("Unknown view type")
                    }
                }
            }
            orientation = LinearLayoutManager.VERTICAL
        }
        binding.mRecyclerView.apply {
            setLayoutManager(layoutManager)
            addItemDecoration(EditionsProductFragmentMarginDecoration(layoutManager))
            addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                // Starts as UNKNOWN so the first layout only records the orientation and does not
                // trigger a re-attach.
                private var orientation: Orientation = Orientation.UNKNOWN
                override fun onLayoutChange(
                    view: View,
                    left: Int,
                    top: Int,
                    right: Int,
                    bottom: Int,
                    oldLeft: Int,
                    oldTop: Int,
                    oldRight: Int,
                    oldBottom: Int
                ) {
                    val newOrientation: Orientation
                    // A square view counts as landscape, since only a strictly taller view is
                    // portrait.
                    if (right - left >= bottom - top) {
                        newOrientation = Orientation.LANDSCAPE
                    } else {
                        newOrientation = Orientation.PORTRAIT
                    }

                    if (orientation == Orientation.UNKNOWN) {
                        orientation = newOrientation
                        return
                    }

                    if (orientation != newOrientation) {
                        orientation = newOrientation
                        // Re-attach the adapter after an orientation change and keep the scroll position
                        post {
                            // Falls back to position 0 when the layout manager is not a
                            // GridLayoutManager.
                            val currentPosition =
                                (this@apply.layoutManager as? GridLayoutManager)?.findFirstVisibleItemPosition() ?: 0
                            adapter = this@EditionsProductController.adapter
                            this@apply.layoutManager?.scrollToPosition(currentPosition)
                        }
                    }
                }
            })
        }
    }

    private fun setupView() {
        setupRecyclerView()

        binding.mIssuesRefreshContainer.let {
            refreshController = RefreshableEditionsContainerController(it, lifecycleScope)
        }
    }

    /**
     * Assumes the adapter at index 0 is the latest-edition adapter and that adapter i maps to
     * section i - 1, so the model must have the same sections as when the adapters were built.
     */
    private fun updateAdapters(model: EditionsProductModel, concatAdapter: ConcatAdapter) {
        concatAdapter.adapters.forEachIndexed { index, adapter ->
            if (index == 0) {
                (adapter as LatestEditionAdapter).edition = model.latestEdition
            } else {
                val typedAdapter = adapter as EditionsCollapsibleSectionAdapter
                val sectionModel = model.sections[index - 1]
                // Sections whose model is equal to the current one are left untouched, so their
                // collapsed state is kept.
                if (typedAdapter.sectionModel != sectionModel) {
                    // The collapsed state comes from the new section model, as in createAdapters,
                    // so a section whose editions have arrived is shown expanded.
                    val isCollapsed = sectionModel.editions.isEmpty()
                    typedAdapter.run {
                        this.sectionModel = sectionModel
                        updateVisibleItems(isCollapsed)
                    }
                }
            }
        }
    }

    private fun updateContent(modelUpdate: EditionsProductModelUpdate, editionsStandalone: EditionsStandalone) {
        model = modelUpdate.model
        val model = model // create local variable in order for info to propagate
        val uiConfiguration = uiConfiguration
        val libraryEditionsDisplayConfig = libraryEditionsDisplayConfig
        val adapter = adapter

        // A New update always rebuilds the adapters; any other update is applied in place to the
        // existing ones.
        if (modelUpdate is EditionsProductModelUpdate.New || adapter == null || model == null) {
            createAdapters(model, editionsStandalone, uiConfiguration, libraryEditionsDisplayConfig)
        } else {
            updateAdapters(model, adapter)
        }
    }

    fun scrollToId(uuid: String, completion: (success: Boolean) -> Unit) {
        // Works out the flat position in the concatenated list and always returns true once it has
        // snapped somewhere.
        fun performScroll(uuid: UUID, model: EditionsProductModel): Boolean {
            fun snapToPosition(position: Int) {
                binding.mRecyclerView.smoothSnapToPosition(position)
            }

            if (model.latestEdition.id != uuid) {
                val concatAdapter = adapter ?: return false

                // Item counts of each child adapter, with index 0 being the latest edition; a
                // section's count includes its header and only its visible items.
                val offsets = concatAdapter.adapters.map {
                    it.itemCount
                }

                // For example, if section 0 shows a header and four editions (count 5), an edition
                // at index 2 of section 1 lands at 1 + 5 + 1 + 2 = 9.
                var offset = 1 // Offset for latest edition
                model.sections.forEachIndexed { index, section ->
                    val idx = section.editions.indexOfFirst { edition -> edition.id == uuid }
                    if (idx != -1) {
                        // + 1 for header
                        snapToPosition(offset + 1 + idx)
                        return true
                    } else {
                        offset += offsets[index + 1]
                    }
                }
            }

            // Scroll to the latest edition, also when the edition wasn't found in any section.
            snapToPosition(0)
            return true
        }

        val containerScope = lifecycleScope

        launchWithOuterScope(containerScope) {
            // UUID.fromString throws IllegalArgumentException for a string that is not a valid
            // UUID.
            val parsedUuid = UUID.fromString(uuid)
            model?.let { model ->
                if (model.latestEdition.id == parsedUuid || model.sections.any { it.editions.any { it.id == parsedUuid } }) {
                    completion(performScroll(parsedUuid, model))
                    return@launchWithOuterScope
                }
            }

            // The edition isn't in the loaded sections yet, so load the section containing it first.
            val job = contentProvider?.updateWithSectionContainingEdition(parsedUuid)

            // Suspends until the section load has finished; it is skipped when there is no content
            // provider or no job.
            job?.join()

            // Reads the property again, since updateContent may have replaced the model during the
            // wait; with no model at all, completion reports false.
            completion(model?.let { performScroll(parsedUuid, it) } ?: false)
        }
    }
}
