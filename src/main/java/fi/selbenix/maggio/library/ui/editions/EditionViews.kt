package fi.selbenix.maggio.library.ui.editions

import android.app.AlertDialog
import android.content.Context
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.common.IntSize
import fi.selbenix.common.interfaces.Cancelable
import fi.selbenix.editions.Edition
import fi.selbenix.editions.EditionCoverBitmapProvider
import fi.selbenix.maggio.library.editions.EditionDownloadInformation
import fi.selbenix.maggio.library.editions.EditionDownloadState
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.standalone.databinding.MRecyclerGridItemIssueBinding
import fi.selbenix.maggio.library.ui.editions.product.EditionViewHolder

/** What a deep link names to open: an edition by id, or by title and product; pages are 1-based. */
sealed class EditionOpeningInfo {
    abstract val page: Int?

    data class Id(val id: String, override val page: Int?) : EditionOpeningInfo()
    data class Title(val title: String, val productTag: String, override val page: Int?) : EditionOpeningInfo()
}

fun showEditionOpenErrorAlert(context: Context, info: EditionOpeningInfo) {
    AlertDialog.Builder(context)
        .setTitle(R.string.ui_edition_open_error_title)
        .setMessage(context.getString(R.string.ui_edition_open_error_message) + when (info) {
            is EditionOpeningInfo.Id -> " (${info.id})"
            is EditionOpeningInfo.Title -> " (${info.title})"
        })
        .setPositiveButton(android.R.string.ok, null)
        .show()
}

/** Loads the cover into the item at the item's width, keeping the cover's aspect ratio. */
fun configureCover(edition: Edition, binding: MRecyclerGridItemIssueBinding, coverProvider: EditionCoverBitmapProvider): Cancelable? {
    val width = binding.mImage.width.takeIf { it > 0 } ?: binding.root.width.takeIf { it > 0 } ?: return null
    val height = width * edition.coverSize.height / edition.coverSize.width.coerceAtLeast(1)
    return coverProvider.coverBitmapForEdition(edition, IntSize(width, height)) { bitmap, _ ->
        binding.mImage.setImageBitmap(bitmap)
    }
}

/** Loads the cover at the size the image view's layout parameters already give. */
fun Edition.configureCoverWithoutResizing(binding: MRecyclerGridItemIssueBinding, coverProvider: EditionCoverBitmapProvider): Cancelable? {
    val params = binding.mImage.layoutParams ?: return null
    if (params.width <= 0 || params.height <= 0) return null
    return coverProvider.coverBitmapForEdition(this, IntSize(params.width, params.height)) { bitmap, _ ->
        binding.mImage.setImageBitmap(bitmap)
    }
}

/** Shows [info] on the visible item of its edition. */
fun RecyclerView.updateDownloadInformation(info: EditionDownloadInformation) {
    for (index in 0 until childCount) {
        val holder = getChildViewHolder(getChildAt(index)) as? EditionViewHolder ?: continue
        if (holder.edition?.id == info.edition.id) holder.updateDownloadInformation(info)
    }
}

/**
 * Shows a download on a cover: [loadingFrame] while it runs, [preparingSpinner] while its
 * progress is unknown or the edition is being prepared; a cancelled download hides both.
 */
fun ImageView.updateDownloadProgressView(loadingFrame: FrameLayout, preparingSpinner: View, info: EditionDownloadInformation) {
    val active = info.state != EditionDownloadState.CANCELLED
    loadingFrame.visibility = if (active) View.VISIBLE else View.GONE
    preparingSpinner.visibility =
        if (active && (info.state == EditionDownloadState.PREPARING_FOR_PRESENTATION || info.progress < 0)) View.VISIBLE else View.GONE
    alpha = if (active) 0.7f else 1f
}
