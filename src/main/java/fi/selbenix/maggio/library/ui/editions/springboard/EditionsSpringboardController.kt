/*
 * Shows a grid of editions, with an optional block of editorial products, and sends taps on them
 * to tab navigation or to a tap handler. On construction the grid layout, its span lookup and
 * margin decoration, and a refresh controller are set up, and then a content provider's flow is
 * collected. Each emission rebuilds a ConcatAdapter from fresh child adapters and stores it in the
 * adapter field, which the span lookup and onConfigurationChanged also read. The tap collectors of
 * the previous adapters are cancelled on every rebuild, so only the current adapters' taps are
 * handled.
 */
package fi.selbenix.maggio.library.ui.editions.springboard

import android.content.Context
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.common.rx.valueResult
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.editions.EditionsStandalone
import fi.selbenix.maggio.library.model.SpringboardConfig
import fi.selbenix.maggio.library.standalone.databinding.FragmentEditionsSpringboardBinding
import fi.selbenix.maggio.library.ui.RefreshableEditionsContainerController
import fi.selbenix.maggio.library.ui.SpringboardTab
import fi.selbenix.maggio.library.ui.editions.product.SpringboardGridLayoutManager
import fi.selbenix.maggio.library.ui.editions.product.SpringboardMarginDecoration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

class EditionsSpringboardController(
    private val context: Context,
    private val springboardConfig: SpringboardConfig,
    private val springboardTabs: List<SpringboardTab>,
    private val editionsStandalone: EditionsStandalone,
    private val binding: FragmentEditionsSpringboardBinding,
    private val scope: CoroutineScope,
) {
    /**
     * Replaced on each content emission, so the span lookup and onConfigurationChanged always see
     * the latest one.
     */
    private var adapter: ConcatAdapter? = null
    private var contentProvider: EditionsSpringboardContentProvider? = null
    private var refreshController: RefreshableEditionsContainerController? = null
    /**
     * Collector jobs for the tap flows of the current child adapters, kept so that a rebuild can
     * stop them.
     */
    private val tapJobs = mutableListOf<Job>()

    /**
     * The view is set up first, so the layout manager and refresh controller exist before any
     * content from the flow is applied.
     */
    init {
        setupView()
        setupDataSource()
    }

    private fun setupDataSource() {
        val contentProvider = EditionsSpringboardContentProvider(
            springboardConfig.productTags.toList(),
            springboardConfig.editorialProductsConfig,
            editionsStandalone,
            scope,
        ).also { this.contentProvider = it }

        // Collection runs for as long as scope lives, and each emitted SpringboardContent triggers
        // a full adapter rebuild.
        contentProvider.contentFlow
            .onEach { updateContent(it) }
            .launchIn(scope)
    }

    private fun setupRecyclerView() {
        // View types are shared across the child adapters so the span lookup can read them directly
        val adapter = ConcatAdapter(ConcatAdapter.Config.Builder().setIsolateViewTypes(false).build())
            .also { this.adapter = it }
        val layoutManager = SpringboardGridLayoutManager(context, springboardConfig).also {
            it.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int {
                    // Falls back to one cell while no adapter or no child adapter exists, so
                    // positions are never looked up in an empty adapter.
                    val adapter = this@EditionsSpringboardController.adapter ?: return 1
                    if (adapter.adapters.isEmpty()) return 1
                    // With view types not isolated, this is the child adapter's own type, so it
                    // can be compared with the enum ordinals.
                    val viewType = adapter.getItemViewType(position)
                    return when (viewType) {
                        // A header spans the whole row and products or editions take one cell
                        // each; with a span count of 3, for example, three editions sit side by
                        // side under a full-width header. Any other type throws.
                        EditionsSpringboardFragmentViewType.PRODUCT.ordinal,
                        EditionsSpringboardFragmentViewType.EDITION.ordinal,
                        -> 1
                        EditionsSpringboardFragmentViewType.EDITORIAL_HEADER.ordinal -> it.spanCount
                        else -> error("Unknown view type")
                    }
                }
            }
            it.setOrientation(RecyclerView.VERTICAL)
        }
        binding.recyclerView.let {
            it.layoutManager = layoutManager
            it.addItemDecoration(SpringboardMarginDecoration(layoutManager))
        }
    }

    @Suppress("LeakingThis")
    private fun setupView() {
        setupRecyclerView()
        refreshController = RefreshableEditionsContainerController(
            binding.editionsRefreshContainer,
            scope,
        )
    }

    /**
     * Suspends until the library view controller is obtained; if that fails, getOrNull gives null
     * and no tab is shown.
     */
    private suspend fun showTab(identifier: String) {
        Provider.libraryViewController.single.valueResult().getOrNull()?.showTab(identifier)
    }

    private fun updateContent(content: SpringboardContent) {
        // Stops the collectors of the adapters being replaced, so repeated emissions do not stack
        // up handlers for old adapters.
        tapJobs.forEach { it.cancel() }
        tapJobs.clear()
        val editionsAdapter = EditionsSpringboardAdapter(
            context = context,
            coverProvider = editionsStandalone.editions.editionCoverProvider,
            editions = content.editions,
            springboardConfig = springboardConfig,
            scope = scope,
        ).apply {
            productTappedFlow
                .onEach { edition ->
                    val tab = springboardTabs.firstOrNull { edition.productTag in it.productTags }
                    if (tab != null) {
                        showTab(tab.identifier)
                    }
                }
                .launchIn(scope)
                .also { tapJobs += it }
        }

        val editorialProductsContent = content.editorialProductsContent
        // The editorial products adapter is added only when that content is present, and it always
        // comes after the editions.
        val adapters = if (editorialProductsContent != null) {
            val productsAdapter = EditionsEditorialProductsAdapter(
                context,
                editionsStandalone.editions.editionCoverProvider,
                editorialProductsContent,
                editionsStandalone.downloadCoordinator,
                scope,
            ).apply {
                editionTappedFlow
                    .onEach { edition ->
                        editionsStandalone.editionTapHandler.handleTap(edition)
                    }
                    .launchIn(scope)
                    .also { tapJobs += it }
            }
            listOf(editionsAdapter, productsAdapter)
        } else {
            listOf(editionsAdapter)
        }

        // The new ConcatAdapter replaces the old one in the field and on the view at the same
        // time.
        adapter = ConcatAdapter(ConcatAdapter.Config.Builder().setIsolateViewTypes(false).build(), adapters)
            .also { binding.recyclerView.adapter = it }
    }

    fun onConfigurationChanged() {
        val recyclerView = binding.recyclerView
        val layoutManager = recyclerView.layoutManager
        // Falls back to position 0 when the layout manager is not a GridLayoutManager.
        val currentPosition = (layoutManager as? GridLayoutManager)?.findFirstVisibleItemPosition()
            ?: 0
        // Reattaching the stored adapter rebinds the items, and the scroll then restores the
        // earlier first visible position.
        recyclerView.adapter = adapter
        recyclerView.layoutManager?.scrollToPosition(currentPosition)
    }

}
