/*
 * Drives the latest-editions screen. On construction it styles the three cards and hides them,
 * sends taps from all three issues views to the shared tap handler, and attaches a refresh
 * controller to the scroll view. It then collects content from a content provider. Each emitted
 * LatestEditionsContent shows or hides each card depending on whether its list is empty, and
 * passes that list to the card's view. Every collector is launched in the given scope, so all of
 * them stop when that scope is cancelled.
 */
package fi.selbenix.maggio.library.ui.editions.latesteditions

import android.content.Context
import android.view.Gravity
import android.view.View
import fi.selbenix.editions.Edition
import fi.selbenix.maggio.library.editions.EditionsStandalone
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.standalone.databinding.FragmentLatestEditionsBinding
import fi.selbenix.maggio.library.ui.RefreshableEditionsContainerController
import fi.selbenix.maggio.library.ui.config.ColorConfiguration
import fi.selbenix.maggio.library.util.LocaleContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.onEach

class LatestEditionsController(
    private val context: Context,
    private val colorsConfig: ColorConfiguration,
    private val binding: FragmentLatestEditionsBinding,
    private val config: LatestEditionsFragmentConfig,
    private val editionsStandalone: EditionsStandalone,
    private val scope: CoroutineScope,
    private val localeContext: LocaleContext,
) {
    /**
     * Both fields are assigned during init and live as long as this controller.
     */
    private var contentProvider: LatestEditionsFragmentContentProvider? = null
    private var refreshController: RefreshableEditionsContainerController? = null

    /**
     * setupView runs first because it sets every card to GONE. If it ran after the content
     * collector started, a content emission that arrived right away would have its visible cards
     * hidden again.
     */
    init {
        setupView()
        setupDataSource()
    }

    /**
     * Created here so the provider shares the controller's scope and stops with it.
     */
    private fun setupDataSource() {
        val contentProvider = LatestEditionsFragmentContentProvider(config, editionsStandalone, scope)
        this.contentProvider = contentProvider

        // Each emission replaces the whole screen state. No diffing is done against the previous
        // content.
        contentProvider.contentFlow
            .onEach { content -> updateContent(content) }
            .launchIn(scope)
    }

    /**
     * The three tap flows are merged into one collector, so a tap on any card goes through the
     * same handler.
     */
    private fun setupView() {
        merge(
            binding.mainIssuesView.editionTappedFlow,
            binding.secondaryDateIssuesView.editionTappedFlow,
            binding.secondaryIssuesView.editionTappedFlow
        )
            .onEach { edition -> editionsStandalone.editionTapHandler.handleTap(edition) }
            .launchIn(scope)

        // The two secondary cards share one background getter and one title colour. Only the main
        // card is styled differently.
        binding.mainIssuesCardView.background = colorsConfig.mainLatestIssuesBackground
        binding.secondaryDateIssuesCardView.background = colorsConfig.getSecondaryLatestIssuesBackground(context)
        binding.secondaryIssuesCardView.background = colorsConfig.getSecondaryLatestIssuesBackground(context)

        // The cards stay hidden until the first content emission, so an empty card is never shown
        // while loading.
        binding.mainIssuesCardView.visibility = View.GONE
        binding.secondaryDateIssuesCardView.visibility = View.GONE
        binding.secondaryIssuesCardView.visibility = View.GONE

        binding.secondaryDateIssuesTitle.text = localeContext.getString(R.string.ui_latest_issues_today_supplements_title)
        binding.secondaryIssuesTitle.text = localeContext.getString(R.string.ui_latest_issues_supplements_title)

        binding.mainIssuesView.setIssuesTitleColor(colorsConfig.mainLatestIssuesIssueTitleColor
            .colorForCurrentTheme(context))
        binding.secondaryDateIssuesView.setIssuesTitleColor(colorsConfig.secondaryLatestIssuesIssueTitleColor
            .colorForCurrentTheme(context))
        binding.secondaryIssuesView.setIssuesTitleColor(colorsConfig.secondaryLatestIssuesIssueTitleColor
            .colorForCurrentTheme(context))

        // The scroll view is attached before the refresh controller is built, so the controller is
        // constructed with the container already wired to it.
        binding.mIssuesRefreshContainer.scrollView = binding.mLatestIssuesScrollView
        refreshController = RefreshableEditionsContainerController(binding.mIssuesRefreshContainer, scope)
    }

    /**
     * The loading indicator is hidden on the first emission and stays hidden on later ones. For
     * example, with main holding two editions, secondaryDateOnly empty and secondary holding one,
     * the main card is shown centred at full width with extra height, the today card is hidden,
     * and the older-supplements card is shown start-aligned at reduced height.
     */
    private fun updateContent(content: LatestEditionsContent) {
        binding.mLoading.visibility = View.GONE

        val mainCard = binding.mainIssuesCardView
        val secondaryNewCard = binding.secondaryDateIssuesCardView
        val secondaryOldCard = binding.secondaryIssuesCardView

        // A card's visibility depends only on whether its own list is empty. The lists do not
        // affect each other.
        if (content.main.isEmpty()) {
            mainCard.visibility = View.GONE
        } else {
            mainCard.visibility = View.VISIBLE
        }

        if (content.secondaryDateOnly.isEmpty()) {
            secondaryNewCard.visibility = View.GONE
        } else {
            secondaryNewCard.visibility = View.VISIBLE
        }

        if (content.secondary.isEmpty()) {
            secondaryOldCard.visibility = View.GONE
        } else {
            secondaryOldCard.visibility = View.VISIBLE
        }

        val mainIssuesView = binding.mainIssuesView
        val secondaryNewIssuesView = binding.secondaryDateIssuesView
        val secondaryIssuesView = binding.secondaryIssuesView

        // The view is updated even when its list is empty. Only the card's visibility hides it.
        updateLatestEditionView(
            mainIssuesView,
            content.main,
            Gravity.CENTER_HORIZONTAL,
            LatestEditionsViewLayoutMode.FILL_WIDTH_EXTRA_HEIGHT
        )

        // Both secondary views share the reduced-height mode and START gravity, which sets them
        // apart from the centred main row.
        val layoutMode = LatestEditionsViewLayoutMode.REDUCED_HEIGHT
        updateLatestEditionView(
            secondaryNewIssuesView,
            content.secondaryDateOnly,
            Gravity.START,
            layoutMode
        )

        updateLatestEditionView(
            secondaryIssuesView,
            content.secondary,
            Gravity.START,
            layoutMode
        )
    }

    /**
     * Every view gets the same cover provider, download coordinator and scope. Only the list,
     * gravity and layout mode differ between cards.
     */
    private fun updateLatestEditionView(
        view: LatestEditionsView,
        editions: List<Edition>,
        gravity: Int,
        layoutMode: LatestEditionsViewLayoutMode
    ) {
        view.update(
            editions,
            editionsStandalone.editions.editionCoverProvider,
            editionsStandalone.downloadCoordinator,
            gravity,
            layoutMode,
            scope
        )
    }
}
