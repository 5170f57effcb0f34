/*
 * Binds a flat list of editions into grid cells for the springboard, using one view type for every
 * item. Cell content is applied through a Runnable posted to the cell's root view, so binding
 * finishes on a later pass of the UI thread. The holder keeps that pending Runnable and the
 * cover-load handle so that a rebind or a recycle can cancel the earlier work. Image taps are
 * emitted on productTappedFlow from a coroutine launched in the given scope.
 */
package fi.selbenix.maggio.library.ui.editions.springboard

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.common.interfaces.Cancelable
import fi.selbenix.editions.Edition
import fi.selbenix.editions.EditionCoverBitmapProvider
import fi.selbenix.maggio.library.model.SpringboardConfig
import fi.selbenix.maggio.library.standalone.databinding.MRecyclerGridItemIssueBinding
import fi.selbenix.maggio.library.ui.editions.configureCover
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

internal class EditionsSpringboardAdapter(
    context: Context,
    private val coverProvider: EditionCoverBitmapProvider,
    private val editions: List<Edition>,
    private val springboardConfig: SpringboardConfig,
    private val scope: CoroutineScope,
) : RecyclerView.Adapter<EditionsSpringboardAdapter.SpringboardItemHolder>() {
    private val layoutInflater = LayoutInflater.from(context)

    /**
     * Without replay, a tap emitted while nothing collects productTappedFlow is dropped.
     */
    private val mutableProductTappedFlow = MutableSharedFlow<Edition>()

    val productTappedFlow: SharedFlow<Edition> = mutableProductTappedFlow.asSharedFlow()

    override fun onBindViewHolder(holder: SpringboardItemHolder, position: Int) {
        holder.bindEdition(editions[position])
    }

    override fun onViewRecycled(holder: SpringboardItemHolder) {
        // The holder is reset after the base class handles the recycle.
        super.onViewRecycled(holder)
        holder.recycle()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SpringboardItemHolder {
        val binding = MRecyclerGridItemIssueBinding.inflate(layoutInflater, parent, false)
        return SpringboardItemHolder(binding, scope)
    }

    override fun getItemCount(): Int = editions.size

    override fun getItemViewType(position: Int): Int {
        // Every item uses the same view type.
        return EditionsSpringboardFragmentViewType.PRODUCT.ordinal
    }

    internal inner class SpringboardItemHolder(
        private val binding: MRecyclerGridItemIssueBinding,
        private val scope: CoroutineScope,
    ) : RecyclerView.ViewHolder(binding.root) {
        private var loadCoverCancelable: Cancelable? = null
        /**
         * Tracks the posted bind so that a later bindEdition or recycle can remove it before it
         * runs.
         */
        private var pendingBind: Runnable? = null

        fun bindEdition(edition: Edition) {
            // Drops a bind from the previous edition that has not run yet, so it cannot overwrite
            // this one.
            pendingBind?.let { binding.root.removeCallbacks(it) }
            val bind = Runnable {
                // Stored so that recycle can cancel a cover load that is still running.
                loadCoverCancelable = configureCover(edition, binding, coverProvider)
                when (springboardConfig.issueTitle) {
                    SpringboardConfig.IssueTitle.PRODUCT -> {
                        binding.mInfoArea.visibility = View.VISIBLE
                        binding.mName.text = edition.productName
                    }
                    SpringboardConfig.IssueTitle.TITLE -> {
                        binding.mInfoArea.visibility = View.VISIBLE
                        binding.mName.text = edition.title
                    }
                    SpringboardConfig.IssueTitle.NONE -> {
                        // This GONE state stays on the reused cell until recycle sets the area
                        // visible again.
                        binding.mInfoArea.visibility = View.GONE
                    }
                }
                // The info area's visibility and text can change the cell's size, so layout is
                // requested again.
                binding.root.requestLayout()
            }
            pendingBind = bind
            binding.root.post(bind)

            // The listener is set right away rather than in the posted Runnable, so a tap before
            // the bind runs still reports this edition.
            binding.mImage.setOnClickListener {
                // emit is a suspend function, so it runs in a coroutine on the adapter's scope.
                scope.launch {
                    mutableProductTappedFlow.emit(edition)
                }
            }
        }

        fun recycle() {
            pendingBind?.let { binding.root.removeCallbacks(it) }
            pendingBind = null
            loadCoverCancelable?.cancel()
            // Clears the old cover so a reused cell does not show the previous edition's image.
            binding.mImage.setImageBitmap(null)

            // Undoes the GONE state that the NONE title setting applies.
            binding.mInfoArea.visibility = View.VISIBLE
        }
    }
}
