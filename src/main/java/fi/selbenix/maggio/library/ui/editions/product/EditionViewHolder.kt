/*
 * Binds one edition into a grid cell: the title is set at once, the cover load is posted to the
 * root view, and a tap on the cover image emits the edition on the shared tap flow from the given
 * scope. The adapter calls bind when the cell is shown and updateDownloadInformation whenever
 * active downloads change. It calls recycle when the cell leaves the screen, which cancels a
 * pending cover load and clears the edition so later download updates skip the cell.
 */
package fi.selbenix.maggio.library.ui.editions.product

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.common.interfaces.Cancelable
import fi.selbenix.editions.Edition
import fi.selbenix.editions.EditionCoverBitmapProvider
import fi.selbenix.maggio.library.editions.EditionDownloadInformation
import fi.selbenix.maggio.library.standalone.databinding.MRecyclerGridItemIssueBinding
import fi.selbenix.maggio.library.ui.editions.configureCover
import fi.selbenix.maggio.library.ui.editions.updateDownloadProgressView
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch

/** A cover cell: cover, title and download progress; a tap on the cover goes to [tapFlow]. */
class EditionViewHolder(
    private val binding: MRecyclerGridItemIssueBinding,
    private val coverProvider: EditionCoverBitmapProvider,
    private val tapFlow: MutableSharedFlow<Edition>,
    private val scope: CoroutineScope,
) : RecyclerView.ViewHolder(binding.root) {
    /**
     * The adapter reads this to match the cell against download updates; it is null after recycle.
     */
    var edition: Edition? = null
        private set
    private var loadCoverCancelable: Cancelable? = null

    fun bind(edition: Edition, info: EditionDownloadInformation?) {
        this.edition = edition
        binding.mName.text = edition.title
        // The cover load is posted to the root's message queue instead of running at once, and the
        // Cancelable it returns is kept so recycle can stop it.
        binding.root.post { loadCoverCancelable = configureCover(edition, binding, coverProvider) }
        binding.mImage.setOnClickListener { scope.launch { tapFlow.emit(edition) } }
        updateDownloadInformation(info)
    }

    fun recycle() {
        // Cancelling first keeps an old cover load from landing on a cell that has been rebound to
        // another edition.
        loadCoverCancelable?.cancel()
        loadCoverCancelable = null
        edition = null
        binding.mImage.setImageBitmap(null)
    }

    /** Null: no download runs for the edition. */
    fun updateDownloadInformation(info: EditionDownloadInformation?) {
        if (info == null) {
            binding.mIssueLoadingProgress.visibility = View.GONE
            binding.mImage.alpha = 1f
            return
        }
        binding.mImage.updateDownloadProgressView(binding.mIssueLoadingProgress, binding.mPreparingSpinner.root, info)
        binding.mProgress.progress = (info.progress.coerceAtLeast(0f) * 100).roundToInt()
        // Progress 0.42 gives 42 on the bar and the text "42 %". A negative progress gives 0 on
        // the bar and an empty text.
        binding.mProgressText.text = if (info.progress >= 0) "${(info.progress * 100).roundToInt()} %" else ""
    }
}
