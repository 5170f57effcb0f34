/*
 * Lays out a grid of edition covers with titles under them, sized to fill the width, and turns
 * taps and download progress into updates on those cells. update() stores the editions and
 * settings, restarts the collection of active downloads, and rebuilds one child view and one
 * EditionViewHolder per edition. onMeasure then picks the column and row counts and computes
 * per-cover pixel sizes, which onLayout reads to place each child row by row. Because onLayout
 * relies on the counts and sizes from onMeasure, it draws nothing until update() has run and a
 * measure pass has filled them in.
 */
package fi.selbenix.maggio.library.ui.editions.latesteditions

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.content.ContextCompat
import fi.selbenix.common.IntSize
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.editions.Edition
import fi.selbenix.editions.EditionCoverBitmapProvider
import fi.selbenix.maggio.library.editions.EditionsDownloadCoordinator
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.standalone.databinding.MRecyclerGridItemIssueBinding
import fi.selbenix.maggio.library.ui.displayResolution
import fi.selbenix.maggio.library.ui.editions.configureCoverWithoutResizing
import fi.selbenix.maggio.library.ui.editions.product.EditionTapSource
import fi.selbenix.maggio.library.ui.editions.product.EditionViewHolder
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

/**
 * Acts as the click listener for every child cell and exposes the taps through editionTappedFlow.
 */
internal class LatestEditionsView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : ViewGroup(context, attrs), View.OnClickListener, EditionTapSource {

    /**
     * One binding per edition, in the same order as editions; a binding's index is stored as its
     * root view's tag.
     */
    private var editionViews: MutableList<MRecyclerGridItemIssueBinding> = mutableListOf()
    private var editions = listOf<Edition>()
    /**
     * columnCount and rowCount are written only by onMeasure; while they are zero, onLayout places
     * nothing.
     */
    private var columnCount: Int = 0
    private var rowCount: Int = 0
    /**
     * One size per edition in row-major order, matching editionViews by index; recomputed on every
     * measure pass.
     */
    private var coverSizes: List<IntSize> = emptyList()
    private var coverProvider: EditionCoverBitmapProvider? = null
    private var downloadCoordinator: EditionsDownloadCoordinator? = null
    private var scope: CoroutineScope? = null
    /**
     * Collects active downloads for the current editions; it is cancelled and replaced on each
     * update().
     */
    private var downloadsJob: Job? = null
    /**
     * Keyed by edition id so that download progress can be routed to the matching cell; a repeated
     * id keeps only the last holder created.
     */
    private val issueViewHolders: MutableMap<UUID, EditionViewHolder> = HashMap()

    /**
     * Has no replay or buffer, so emit suspends until collectors take the value, which is why taps
     * are emitted inside a launched coroutine.
     */
    private val mutableEditionTappedFlow: MutableSharedFlow<Edition> = MutableSharedFlow()
    override val editionTappedFlow: SharedFlow<Edition> = mutableEditionTappedFlow.asSharedFlow()

    private var gravity: Int = Gravity.CENTER_HORIZONTAL
    private var layoutPriority: LatestEditionsViewLayoutMode = LatestEditionsViewLayoutMode.FILL_WIDTH
    private var editionsTitleColor: Int = ContextCompat.getColor(context, R.color.m_card_issue_text_title)

    private val inflater = LayoutInflater.from(context)

    /**
     * Full screen sizes for each orientation, read once at construction and used as the available
     * size by the column rules.
     */
    private val portraitSize: IntSize
    private val landscapeSize: IntSize

    init {
        val resolution = displayResolution(context)
        portraitSize = IntSize(resolution.portraitScreenWidth, resolution.portraitScreenHeight)
        landscapeSize = IntSize(resolution.landscapeScreenWidth, resolution.landscapeScreenHeight)
    }

    /**
     * Scales every cover to a common height, then shares each row's width among its covers in
     * proportion to their widths at that height. With a 1000 px width, 3 columns and 20 px
     * spacing, totalWidth is 960 and columnWidth 320. Covers of 200x300 and 300x300 alone in a row
     * give scaled heights 480 and 320, so maxScaledHeight is 480 and scaled widths are 320 and 480
     * (sum 800). availableWidth is 960 - 320 = 640, so the covers become 256x384 and 384x384.
     */
    private fun calculateCoverSizes(
        viewWidth: Int,
        columnCount: Int,
        rowCount: Int,
        editions: List<Edition>,
        context: Context,
    ): List<IntSize> {
        if (editions.isEmpty()) {
            return mutableListOf()
        }
        val resultCoverSizes: MutableList<IntSize> = ArrayList(editions.size)
        // Removes the gaps between columns from the width the covers may use.
        val totalWidth = viewWidth - (columnCount - 1) * context.resources.getDimension(R.dimen.m_latest_issues_views_spacing).toInt()
        val columnWidth = (totalWidth / columnCount.toFloat()).toInt()
        var maxScaledHeight = 0
        for (edition in editions) {
            val scaledHeight = floor(columnWidth * edition.coverSize.height / edition.coverSize.width.toFloat()).toInt()
            maxScaledHeight = max(maxScaledHeight, scaledHeight)
        }
        for (row in 0 until rowCount) {
            var scaledWidthTotal = 0
            var itemCount = 0
            for (col in 0 until columnCount) {
                val index = row * columnCount + col
                if (index >= editions.size) {
                    break
                }
                val edition = editions[index]
                val scaledWidth = (maxScaledHeight * edition.coverSize.width / edition.coverSize.height.toFloat()).toInt()
                scaledWidthTotal += scaledWidth
                itemCount++
            }
            // In a short last row the width of the empty slots is removed, so its few covers are
            // not stretched across the whole row.
            val availableWidth = totalWidth - (columnCount - itemCount) * columnWidth
            for (col in 0 until columnCount) {
                val index = row * columnCount + col
                if (index >= editions.size) {
                    break
                }
                val edition = editions[index]
                val scaledWidth = (maxScaledHeight * edition.coverSize.width / edition.coverSize.height.toFloat()).toInt()
                val kerning = ceil(availableWidth * (scaledWidth / scaledWidthTotal.toFloat())).toInt()
                // The height follows each cover's own aspect ratio, and rounding up can make a row
                // slightly wider than availableWidth.
                val kerningHeight = ceil(kerning.toFloat() * edition.coverSize.height / edition.coverSize.width).toInt()
                resultCoverSizes.add(IntSize(kerning, kerningHeight))
            }
        }
        return resultCoverSizes
    }

    /**
     * effectiveWidth is in dp; the two size-aware modes also use the full screen size for the
     * current orientation.
     */
    private fun calculateNumColumnsForEffectiveWidth(
        effectiveWidth: Int,
        layoutMode: LatestEditionsViewLayoutMode,
        availableSize: IntSize?,
    ): Int {
        return when (layoutMode) {
            LatestEditionsViewLayoutMode.FILL_WIDTH -> {
                calculateNumColumnsForFillWidthMode(effectiveWidth)
            }

            LatestEditionsViewLayoutMode.REDUCED_HEIGHT -> {
                calculateNumColumnsForReducedHeightMode(effectiveWidth)
            }

            LatestEditionsViewLayoutMode.FILL_WIDTH_EXTRA_HEIGHT -> {
                calculateNumColumnsForFillWidthModeExtraHeight(effectiveWidth, availableSize)
            }

            LatestEditionsViewLayoutMode.LESS_REDUCED_HEIGHT -> {
                calculateNumColumnsForLessReducedHeightMode(effectiveWidth, availableSize)
            }
        }
    }

    /**
     * For example, 600 dp falls between 450 and 800 and gives 3 columns.
     */
    private fun calculateNumColumnsForFillWidthMode(effectiveWidth: Int): Int =
        when {
            effectiveWidth < COLUMN_LOGIC_THRESHOLD_1 -> 2
            effectiveWidth < COLUMN_LOGIC_THRESHOLD_2 -> 3
            effectiveWidth < COLUMN_LOGIC_THRESHOLD_3 -> 4
            else -> 5
        }

    /**
     * With a known screen size, portrait at 450 dp or more is fixed at 2 columns, while landscape
     * uses the FILL_WIDTH rule.
     */
    private fun calculateNumColumnsForFillWidthModeExtraHeight(
        effectiveWidth: Int,
        availableSize: IntSize?,
    ): Int =
        if (availableSize == null || effectiveWidth < COLUMN_LOGIC_THRESHOLD_1) {
            // Fall back to FILL_WIDTH calculation given that we can't calculate
            calculateNumColumnsForFillWidthMode(effectiveWidth)
        } else {
            val isLandscape = availableSize.width > availableSize.height
            if (isLandscape) {
                calculateNumColumnsForFillWidthMode(effectiveWidth)
            } else {
                2
            }
        }

    /**
     * In portrait the screen's height/width ratio decides: a 1080x2400 screen has a ratio of about
     * 2.22, above 1.4, giving 3 columns; a squarer screen gets 5.
     */
    private fun calculateNumColumnsForLessReducedHeightMode(
        effectiveWidth: Int,
        availableSize: IntSize?,
    ): Int =
        if (availableSize == null || effectiveWidth < COLUMN_LOGIC_THRESHOLD_1) {
            // Fall back to REDUCED_HEIGHT calculation given that we can't calculate
            calculateNumColumnsForReducedHeightMode(effectiveWidth)
        } else {
            val isLandscape = availableSize.width > availableSize.height
            if (isLandscape) {
                calculateNumColumnsForReducedHeightMode(effectiveWidth)
            } else {
                val aspectRatio = availableSize.height.toFloat() / availableSize.width.toFloat()
                if (aspectRatio > ASPECT_RATIO_THRESHOLD) {
                    3
                } else {
                    5
                }
            }
        }

    /**
     * Uses more columns than FILL_WIDTH at every width, so covers are smaller and the grid is
     * shorter; 600 dp gives 5 columns.
     */
    private fun calculateNumColumnsForReducedHeightMode(effectiveWidth: Int): Int =
        when {
            effectiveWidth < COLUMN_LOGIC_THRESHOLD_1 -> 3
            effectiveWidth < COLUMN_LOGIC_THRESHOLD_2 -> 5
            effectiveWidth < COLUMN_LOGIC_THRESHOLD_3 -> 6
            else -> 7
        }

    /**
     * Each row's height is taken from its first cover plus a 23 dp title strip, with twice the
     * spacing dimension between rows; this matches how onLayout advances topPosition.
     */
    private fun calculateTotalHeight(
        rowCount: Int,
        columnCount: Int,
        coverSizes: List<IntSize>,
        context: Context,
    ): Int {
        val verticalSpacing = context.resources.getDimension(R.dimen.m_latest_issues_views_spacing).toInt() * 2
        val textHeight = (23 * context.resources.displayMetrics.density).toInt()
        var totalHeight = 0
        for (row in 0 until rowCount) {
            totalHeight += coverSizes[row * columnCount].height + textHeight
        }
        return totalHeight + (rowCount - 1) * verticalSpacing
    }

    /**
     * A drawable that is not a bitmap counts as loaded; a bitmap narrower than the target width
     * does not, so layout asks for a cover at the larger size.
     */
    private fun coverIsLoaded(cover: ImageView, targetWidth: Int): Boolean {
        val drawable = cover.drawable
        var isLoaded = (drawable != null)
        if (isLoaded && drawable is BitmapDrawable) {
            isLoaded = drawable.bitmap != null && drawable.bitmap.width >= targetWidth
        }
        return isLoaded
    }

    /**
     * Children are inflated without attaching, then added in edition order so that child index,
     * list index and tag agree.
     */
    private fun createViews(scope: CoroutineScope) {
        if (editions.isEmpty()) {
            this.editionViews = ArrayList()
            return
        }
        // Without a cover provider no cells are built.
        val coverProvider: EditionCoverBitmapProvider = this.coverProvider ?: return
        val size: Int = this.editions.size
        this.editionViews = ArrayList()
        for (i in 0 until size) {
            val edition = editions[i]
            val viewBinding = MRecyclerGridItemIssueBinding.inflate(inflater, this, false)
            viewBinding.mName.text = edition.title
            viewBinding.mName.setTextColor(editionsTitleColor)
            viewBinding.mImage.scaleType = ImageView.ScaleType.FIT_CENTER
            editionViews.add(viewBinding)
            addView(viewBinding.root)
            // Each holder shares the tap flow and the scope given to update().
            issueViewHolders[edition.id] = EditionViewHolder(
                viewBinding,
                coverProvider,
                mutableEditionTappedFlow,
                scope
            )
            viewBinding.root.tag = i
            viewBinding.root.isClickable = true
            viewBinding.root.setOnClickListener(this)
        }
    }

    override fun onClick(view: View) {
        // The tag is the cell's index; the bounds check drops taps whose index no longer fits the
        // current editions, and the tap is dropped while scope is null.
        val index = view.tag as Int
        if (index >= editions.size) {
            return
        }
        scope?.launch { mutableEditionTappedFlow.emit(editions[index]) }
    }

    /**
     * Rows are stacked from the top; each child is sized to its computed cover plus the title
     * strip and placed left to right.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        if (editionViews.isEmpty()) {
            return
        }
        if (columnCount == 0 || rowCount == 0) {
            return
        }
        val width = r - l
        val activityMargin = context.resources.getDimension(R.dimen.m_latest_issues_views_spacing).toInt()
        val margin = activityMargin * 2
        val textSpace = (23 * context.resources.displayMetrics.density).toInt()
        var topPosition = 0
        for (row in 0 until rowCount) {
            // Only the last row can hold fewer than columnCount cells.
            val rowSize = min(
                editionViews.size - row * columnCount,
                columnCount
            )
            var paddingOrMarginLeft = 0
            var paddingLeft = 0
            var paddingRight = activityMargin
            // A centered, incomplete row spreads its covers over the free horizontal space
            if (gravity == Gravity.CENTER_HORIZONTAL && rowSize < columnCount) {
                val start = row * columnCount
                var wholeRowWidth = 0
                for (i in start until start + rowSize) {
                    wholeRowWidth += coverSizes[i].width
                }
                // For example, with width 1000, 20 px spacing and two 256 px covers,
                // availableSpace is 1000 - 532 = 468 and maxEmptySpace is min(256, 156) = 156, so
                // the covers start at 156 and 568. A single cover gets no gap and is centered by
                // paddingLeft alone.
                val availableSpace = width - (wholeRowWidth + (rowSize - 1) * activityMargin)
                val maxEmptySpace = if (rowSize > 1) {
                    min(
                        wholeRowWidth / rowSize.toFloat(),
                        availableSpace / (rowSize + 1).toFloat()
                    ).toInt()
                } else {
                    0
                }
                paddingLeft = (availableSpace - maxEmptySpace) / 2
                paddingRight = maxEmptySpace
            } else if (gravity == Gravity.START) {
                paddingLeft = activityMargin
            }
            for (col in 0 until columnCount) {
                val index = row * columnCount + col
                if (index >= editionViews.size) {
                    break
                }
                val coverSize = coverSizes[index]
                val viewBinding = editionViews[index]
                val cover = viewBinding.mImage
                // The image and title widths are fixed to the computed size before the child is
                // measured and laid out.
                val coverLayoutParams = cover.layoutParams
                coverLayoutParams.width = coverSize.width
                coverLayoutParams.height = coverSize.height
                cover.layoutParams = coverLayoutParams
                viewBinding.mName.width = coverSize.width
                viewBinding.root.measure(
                    coverSize.width,
                    coverSize.height + textSpace
                )
                viewBinding.root.layout(
                    paddingLeft + paddingOrMarginLeft,
                    topPosition,
                    paddingLeft + paddingOrMarginLeft + coverSize.width,
                    topPosition + coverSize.height + textSpace
                )
                // Moves the x position past this cover and the gap chosen for this row.
                paddingOrMarginLeft += coverSize.width + paddingRight
                val edition = editions[index]
                // A cover is requested only when none is shown or the bitmap is too narrow, so
                // repeated layout passes do not reload covers.
                if (!coverIsLoaded(cover, coverSize.width)) {
                    coverProvider?.let { provider ->
                        edition.configureCoverWithoutResizing(viewBinding, provider)
                    }
                }
            }
            // Uses the row's first cover height, matching calculateTotalHeight.
            topPosition += coverSizes[(row * columnCount)].height + textSpace + margin
        }
    }

    /**
     * With an exact or at-most height, all editions are put in a single row across the given width
     * and the given height is used. With an unspecified height, the columns come from the display
     * width and the height is the sum of the rows.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val maxWidth = MeasureSpec.getSize(widthMeasureSpec)
        val maxHeight = MeasureSpec.getSize(heightMeasureSpec)
        val mode = MeasureSpec.getMode(heightMeasureSpec)
        if (editions.isEmpty() || editionViews.isEmpty()) {
            setMeasuredDimension(maxWidth, 0)
        } else if (mode != MeasureSpec.UNSPECIFIED) {
            columnCount = editions.size
            rowCount = 1
            coverSizes = calculateCoverSizes(maxWidth, columnCount, rowCount, editions, context)
            setMeasuredDimension(maxWidth, maxHeight)
        } else {
            val currentDisplaySize = AndroidVersionUtils.displaySize(context)
            val margins = context.resources.getDimension(R.dimen.m_activity_horizontal_margin).toInt()
            // In either orientation smallestWidth ends up as the display width minus both
            // horizontal margins; for example, a portrait 1080x2400 display with 48 px margins
            // gives 984.
            val smallestScreenDimension = max(currentDisplaySize.width, currentDisplaySize.height) - 2 * margins
            val largestScreenDimension = min(currentDisplaySize.width, currentDisplaySize.height) - 2 * margins
            val isPortrait = currentDisplaySize.width < currentDisplaySize.height
            val smallestWidth: Int = if (isPortrait) {
                largestScreenDimension
            } else {
                smallestScreenDimension
            }
            // Converted to dp for the column thresholds; 984 px at density 2.75 is 357 dp, which
            // gives 2 columns in FILL_WIDTH mode.
            val effectiveWidth: Int = (smallestWidth / context.resources.displayMetrics.density).toInt()
            val availableSize: IntSize?
            if (isPortrait) {
                availableSize = portraitSize
            } else {
                availableSize = landscapeSize
            }
            columnCount =
                calculateNumColumnsForEffectiveWidth(effectiveWidth, layoutPriority, availableSize)
            // Rounds up so a partial last row gets its own row; 7 editions in 3 columns give 3
            // rows.
            rowCount = ceil(editions.size.toFloat() / columnCount.toFloat()).toInt()
            // Covers are sized against the display-derived width rather than the width passed in
            // by the parent.
            coverSizes = calculateCoverSizes(smallestWidth, columnCount, rowCount, editions, context)
            val totalHeight = calculateTotalHeight(rowCount, columnCount, coverSizes, context)
            setMeasuredDimension(maxWidth, totalHeight)
        }
    }

    /**
     * The title color is read when cells are created in createViews, so it reaches titles created
     * by the next update().
     */
    fun setIssuesTitleColor(issuesTitleColor: Int) {
        this.editionsTitleColor = issuesTitleColor
        invalidate()
    }

    /**
     * Replaces all data and settings, then rebuilds every cell; requestLayout starts the measure
     * and layout passes that size and place them.
     */
    fun update(
        editions: List<Edition>,
        coverProvider: EditionCoverBitmapProvider,
        downloadCoordinator: EditionsDownloadCoordinator,
        gravity: Int,
        layoutMode: LatestEditionsViewLayoutMode,
        scope: CoroutineScope,
    ) {
        this.editions = editions
        this.coverProvider = coverProvider
        this.downloadCoordinator = downloadCoordinator
        this.gravity = gravity
        this.layoutPriority = layoutMode
        this.scope = scope
        // Cancelling first keeps a single collector per view, tied to the latest coordinator and
        // scope.
        downloadsJob?.cancel()
        downloadsJob = downloadCoordinator.activeDownloadsFlow.onEach { downloadInformationMap ->
            for (downloadInformation in downloadInformationMap.values) {
                issueViewHolders[downloadInformation.edition.id]?.let { viewHolder ->
                    viewHolder.updateDownloadInformation(downloadInformation)
                }
            }
        }.launchIn(scope)
        // The collector looks up holders on each emission, so it finds the holders that
        // createViews adds after this clear.
        issueViewHolders.clear()
        removeAllViews()
        createViews(scope)
        requestLayout()
    }

    /**
     * The width thresholds are in dp and are compared with effectiveWidth; the aspect threshold
     * compares the screen's height/width ratio.
     */
    companion object {
        private const val COLUMN_LOGIC_THRESHOLD_1 = 450
        private const val COLUMN_LOGIC_THRESHOLD_2 = 800
        private const val COLUMN_LOGIC_THRESHOLD_3 = 1100
        private const val ASPECT_RATIO_THRESHOLD = 1.4f
    }
}
