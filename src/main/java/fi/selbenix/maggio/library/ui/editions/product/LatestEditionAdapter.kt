/*
 * Shows one edition as a single-item RecyclerView page: its title, an optional scrollable
 * description, a download/read button and a cover sized from the list's measured size. The adapter
 * collects the coordinator's active downloads and the deleter's deletions in `scope`. A progress
 * update rebinds the visible holder, and a deletion of this edition triggers a full rebind. Taps
 * on the button or the cover emit the adapter's current `edition` through a shared flow. The
 * RecyclerView reference is set on attach and cleared on detach; without it, sizing falls back and
 * progress updates are skipped.
 */
package fi.selbenix.maggio.library.ui.editions.product

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.text.LineBreaker
import android.os.Build
import android.text.method.ScrollingMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.common.IntSize
import fi.selbenix.common.appconfig.ColorGroup
import fi.selbenix.common.interfaces.Cancelable
import fi.selbenix.editions.Edition
import fi.selbenix.editions.EditionCoverBitmapProvider
import fi.selbenix.maggio.library.editions.EditionDownloadInformation
import fi.selbenix.maggio.library.editions.EditionsDeleter
import fi.selbenix.maggio.library.editions.EditionsDownloadCoordinator
import fi.selbenix.maggio.library.standalone.databinding.EditionsLatestEditionViewBinding
import fi.selbenix.maggio.library.ui.config.LibraryEditionsDisplayConfig
import fi.selbenix.maggio.library.ui.config.UiConfiguration
import fi.selbenix.maggio.library.ui.config.configureButtonStyle
import fi.selbenix.maggio.library.ui.editions.updateDownloadProgressView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

/**
 * `edition` is read when a click or a flow value arrives, not when listeners are created, so
 * reassigning it changes what taps emit and which download and deletion events match.
 */
internal class LatestEditionAdapter(
    private val context: Context,
    var edition: Edition,
    private val coverProvider: EditionCoverBitmapProvider,
    private val downloadCoordinator: EditionsDownloadCoordinator,
    private val editionsDeleter: EditionsDeleter,
    private val scope: CoroutineScope,
    private val uiConfiguration: UiConfiguration,
    private val libraryEditionsDisplayConfig: LibraryEditionsDisplayConfig?,
    private val buttonTitleProvider: () -> CharSequence,
) : RecyclerView.Adapter<LatestEditionAdapter.LatestEditionViewHolder>(),
    EditionTapSource {
    private val layoutInflater: LayoutInflater = LayoutInflater.from(context)

    private var recyclerView: RecyclerView? = null

    /**
     * With no replay, a tap emitted while nothing collects `editionTappedFlow` is dropped.
     */
    private val mutableEditionTappedFlow = MutableSharedFlow<Edition>()
    override val editionTappedFlow = mutableEditionTappedFlow.asSharedFlow()

    init {
        // Only the map entry keyed by the current edition's id causes a rebind. When the entry is
        // absent nothing happens, so the last progress shown stays on screen.
        downloadCoordinator.activeDownloadsFlow.onEach {
            it[edition.id]?.let(::updateDownloadInformation)
        }.launchIn(scope)

        // A full rebind makes `onBindViewHolder` read the coordinator's current downloads again
        // for this edition.
        editionsDeleter.deletedEditionFlow.onEach {
            if (it.id == edition.id) {
                notifyDataSetChanged()
            }
        }.launchIn(scope)
    }

    inner class LatestEditionViewHolder(private val binding: EditionsLatestEditionViewBinding) :
        RecyclerView.ViewHolder(binding.root) {

        private var loadCoverCancelable: Cancelable? = null

        @SuppressLint("ClickableViewAccessibility")
        fun bind(edition: Edition, downloadInformation: EditionDownloadInformation?) {
            // Posted so it runs after the root has been laid out: the compact cover uses
            // `binding.root.width`, and `targetHeight` uses the RecyclerView's measured size,
            // which may still be zero before layout.
            binding.root.post {
                val layoutType = layoutType
                val targetHeight = targetHeight(layoutType)
                configureContainer(targetHeight)
                configureCover(edition, layoutType, targetHeight)
                binding.root.requestLayout()
            }

            binding.latestEditionTitle.text = edition.title

            // Inter-word justification is only available from Android 10 (Q).
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                binding.latestEditionTitle.justificationMode = LineBreaker.JUSTIFICATION_MODE_INTER_WORD
            }

            binding.latestEditionDownloadReadButton.text = buttonTitleProvider()

            with(binding.latestEditionDescription) {
                if (edition.description.isNullOrEmpty()) {
                    visibility = View.GONE
                } else {
                    visibility = View.VISIBLE

                    // In narrow and wide layouts the description scrolls inside the item. When the
                    // text is taller than the view, the touch listener stops the RecyclerView from
                    // intercepting the drag, so the text scrolls instead of the list. Returning
                    // false still lets the TextView handle the event.
                    if (layoutType != LayoutType.COMPACT) {
                        setOnTouchListener { _, _ ->
                            val scrollRange = layout.getLineBottom(lineCount - 1) - layout.getLineTop(0)
                            // Example: lines spanning 600 px in a 400 px tall view give 600 > 400,
                            // so the parent is told not to intercept.
                            if (scrollRange > height) {
                                this@LatestEditionAdapter.recyclerView?.requestDisallowInterceptTouchEvent(true)
                            }

                            return@setOnTouchListener false
                        }
                    }

                    movementMethod = ScrollingMovementMethod.getInstance()
                    text = edition.description
                }
            }

            // A null `downloadInformation` leaves the progress views as they were.
            downloadInformation?.let {
                binding.latestEditionCover.updateDownloadProgressView(
                    binding.issueLoadingProgress,
                    binding.issuePreparingSpinner.root,
                    it,
                )
            }
        }

        /**
         * The tag comes from the inflated layout variant. Any tag other than the three listed
         * throws `IllegalStateException` from `error`.
         */
        private val layoutType: LayoutType
            get() = when (binding.root.tag) {
                "compact" -> LayoutType.COMPACT
                "narrow" -> LayoutType.NARROW
                "wide" -> LayoutType.WIDE
                else -> error("Unknown layout type")
            }

        /**
         * MATCH_PARENT means "no fixed height" and is returned for compact layouts, when detached,
         * or before the list has been measured. Example: a 2000×1000 list gives 900, and a
         * 1000×2000 list gives 750.
         */
        private fun targetHeight(layoutType: LayoutType): Int {
            val recyclerView = recyclerView ?: return ViewGroup.LayoutParams.MATCH_PARENT

            if (layoutType == LayoutType.COMPACT) {
                return ViewGroup.LayoutParams.MATCH_PARENT
            }

            val width = recyclerView.measuredWidth
            val height = recyclerView.measuredHeight
            if (width == 0 || height == 0) {
                return ViewGroup.LayoutParams.MATCH_PARENT
            }

            return if (width > height) {
                (height * 0.9).toInt()
            } else {
                (width * 0.75).toInt()
            }
        }

        /**
         * For the MATCH_PARENT case the root keeps the height from its layout.
         */
        private fun configureContainer(targetHeight: Int) {
            if (targetHeight == ViewGroup.LayoutParams.MATCH_PARENT) {
                return
            }

            binding.root.layoutParams.height = targetHeight
        }

        private fun configureCover(edition: Edition, layoutType: LayoutType, targetHeight: Int) {
            when (layoutType) {
                LayoutType.COMPACT -> {
                    configureCoverCompact(edition)
                }
                LayoutType.NARROW,
                LayoutType.WIDE,
                -> {
                    configureCover(edition, targetHeight)
                }
            }
        }

        /**
         * With no fixed height, narrow and wide layouts neither resize nor load the cover. The
         * width keeps the cover's aspect ratio: height 900 with a 1200×1600 cover gives
         * 900*1200/1600 = 675. A cover height of zero would throw on the integer division.
         */
        private fun configureCover(edition: Edition, targetHeight: Int) {
            if (targetHeight == ViewGroup.LayoutParams.MATCH_PARENT) {
                return
            }
            val imageView = binding.latestEditionCover
            val targetWidth = targetHeight * edition.coverSize.width / edition.coverSize.height
            imageView.layoutParams = FrameLayout.LayoutParams(
                /* width = */ targetWidth,
                /* height = */ targetHeight,
            )
            // The callback puts the bitmap into the image view captured here, which belongs to
            // this holder.
            loadCoverCancelable = coverProvider.coverBitmapForEdition(edition, IntSize(targetWidth, targetHeight)) { bitmap, _ ->
                imageView.setImageBitmap(bitmap)
            }
        }

        /**
         * The compact cover fills the root's width, and its height follows the aspect ratio: width
         * 1080 with a 1200×1600 cover gives 1080*1600/1200 = 1440.
         */
        private fun configureCoverCompact(edition: Edition) {
            val imageView = binding.latestEditionCover
            val targetWidth = binding.root.width
            val targetHeight = targetWidth * edition.coverSize.height / edition.coverSize.width
            imageView.layoutParams = FrameLayout.LayoutParams(
                /* width = */ targetWidth,
                /* height = */ targetHeight,
            )
            loadCoverCancelable = coverProvider.coverBitmapForEdition(edition, IntSize(targetWidth, targetHeight)) { bitmap, _ ->
                imageView.setImageBitmap(bitmap)
            }
        }
    }

    /**
     * Styling, colours and click listeners are set once per created holder, not on each bind. The
     * unfilled button style is applied first, and the display config's default button style
     * overrides it when a config is given.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LatestEditionViewHolder {
        val binding = EditionsLatestEditionViewBinding.inflate(layoutInflater, parent, false)
        uiConfiguration.colorsConfiguration.setButtonStyleNormal(
            button = binding.latestEditionDownloadReadButton,
            buttonStyle = uiConfiguration.getButtonStyle(isFilled = false),
        )

        libraryEditionsDisplayConfig?.let {
            binding.latestEditionDownloadReadButton.configureButtonStyle(it.latestIssue.defaultButton)
        }

        val colors = ColorGroup(
            light = Color.WHITE,
            dark = 0xff707070.toInt(),
        )

        // The title and the description share one colour, picked by `ColorGroup` for the current
        // theme.
        val textColor = colors.colorForCurrentTheme(context)

        binding.latestEditionTitle.setTextColor(textColor)
        binding.latestEditionDescription.setTextColor(textColor)

        // `emit` suspends, so it is launched in `scope`. The button and the cover emit the same
        // edition.
        binding.latestEditionDownloadReadButton.setOnClickListener {
            scope.launch {
                mutableEditionTappedFlow.emit(edition)
            }
        }

        binding.latestEditionCover.setOnClickListener {
            scope.launch {
                mutableEditionTappedFlow.emit(edition)
            }
        }

        return LatestEditionViewHolder(binding)
    }

    override fun onBindViewHolder(holder: LatestEditionViewHolder, position: Int) {
        // Reads the current snapshot, so a fresh bind already shows any download in progress.
        val downloadInformation = downloadCoordinator.getActiveDownloads()[edition.id]

        holder.bind(edition, downloadInformation)
    }

    /**
     * The adapter always holds exactly one item: the latest edition.
     */
    override fun getItemCount(): Int {
        return 1
    }

    /**
     * Uses the enum ordinal so this item's type differs from the other product-page view types.
     */
    override fun getItemViewType(position: Int): Int {
        return EditionsProductFragmentViewType.LATEST_EDITION.ordinal
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        this.recyclerView = recyclerView
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        this.recyclerView = null
    }

    /**
     * Rebinds the holder at the first visible grid position. It returns early if detached, if the
     * layout manager is not a `GridLayoutManager`, or if the holder there is not this adapter's,
     * for example after scrolling past it. The full `bind` also re-posts the sizing work.
     */
    private fun updateDownloadInformation(info: EditionDownloadInformation) {
        val recyclerView = this.recyclerView ?: return
        val gridLayoutManager = recyclerView.layoutManager as? GridLayoutManager ?: return
        val viewHolder = recyclerView.findViewHolderForAdapterPosition(gridLayoutManager.findFirstVisibleItemPosition()) as? LatestEditionViewHolder ?: return
        viewHolder.bind(edition, info)
    }

    enum class LayoutType {
        COMPACT,
        NARROW,
        WIDE,
    }
}
