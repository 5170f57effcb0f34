/*
 * Places at most one dynamic ad pair around the spread the user navigates to, and publishes each
 * resulting spread list through a state flow. With no ad placed, handleNavigation asks the
 * provider for a flight and inserts ad spreads on both sides of the visited spread. While neither
 * copy has been seen, the pair follows the user; landing on one copy drops the other. Reaching a
 * spread not beside the seen ad removes it and clears both lists, so a new flight can be placed.
 */
package fi.selbenix.editions.reader.editions.ads

import fi.selbenix.editions.reader.editions.EditionsAd
import fi.selbenix.editions.reader.editions.EditionsReaderModel
import fi.selbenix.editions.reader.editions.EditionsSpreadModel
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

internal class EditionsReaderDynamicAdsViewModelUpdater(
    private val originalViewModel: EditionsReaderModel,
    private val dynamicAdProvider: EditionsDynamicAdProviderInterface,
) {

    /**
     * Every later value is a copy of originalViewModel with only spreads replaced.
     */
    private val viewModelMutableStateFlow = MutableStateFlow(originalViewModel)
    val viewModelSharedFlow: SharedFlow<EditionsReaderModel> = viewModelMutableStateFlow.asSharedFlow()

    /**
     * Both spreads wrap the same flight; other returns the partner of the given spread.
     */
    data class InsertedAd(val leftAd: EditionsSpreadModel, val rightAd: EditionsSpreadModel) {
        val spreadIds: List<UUID>
            get() = listOf(leftAd.id, rightAd.id)

        fun other(spread: EditionsSpreadModel): EditionsSpreadModel =
            if (leftAd.id == spread.id) rightAd else leftAd
    }
    /**
     * Holds at most one entry: insertion happens only when it is empty, and it is cleared together
     * with adsSawByTheUser.
     */
    private val insertedAds = mutableListOf<InsertedAd>()
    private val adsSawByTheUser = mutableListOf<InsertedAd>()

    /**
     * True when a neighbour of the visited spread belongs to the pair, meaning the user is still
     * beside the ad.
     */
    private fun adIsContiguous(
        insertedAd: InsertedAd,
        leftSpread: EditionsSpreadModel?,
        rightSpread: EditionsSpreadModel?,
    ): Boolean =
        (leftSpread != null && insertedAd.spreadIds.contains(leftSpread.id)) ||
            (rightSpread != null && insertedAd.spreadIds.contains(rightSpread.id)) // Must be contiguous

    private fun adSpreadHasBeenSeen(spread: EditionsSpreadModel) =
        adsSawByTheUser.any { it.spreadIds.contains(spread.id) }

    /**
     * Index is taken against originalViewModel, which matches the live list because this runs only
     * with no ad placed. Example with five spreads and index 2: the result is s0 s1 L s2 R s3 s4.
     */
    private fun opportunityToInsertAd(index: Int) {
        if (originalViewModel.spreads[index].noAdsAfter) return

        dynamicAdProvider.nextFlight()?.let { flight ->
            val updatedViewModelSpreads = originalViewModel.spreads.toMutableList()
            val leftAd = EditionsSpreadModel.Ad(EditionsAd.Dynamic(flight))
            val rightAd = EditionsSpreadModel.Ad(EditionsAd.Dynamic(flight))
            val rightIndex: Int

            // At index 0 only the right ad is inserted, though the pair still records the left
            // one.
            if (index > 0) {
                // right to left order
                updatedViewModelSpreads.add(index, leftAd)
                rightIndex = index + 2 // 2, because left ad was added
            } else {
                // left to right order
                rightIndex = index + 1
            }

            if (rightIndex < updatedViewModelSpreads.size - 1) { // adding 1 ad to already existing on
                updatedViewModelSpreads.add(rightIndex, rightAd)
            }

            insertedAds.add(InsertedAd(leftAd = leftAd, rightAd = rightAd))

            viewModelMutableStateFlow.value = originalViewModel.copy(spreads = updatedViewModelSpreads)
        }
    }

    /**
     * Neighbours come from the live list, so they include inserted ads; null past either end.
     */
    private fun spreadToTheLeft(index: Int) = if (index > 0) viewModelMutableStateFlow.value.spreads[index - 1] else null

    private fun spreadToTheRight(index: Int) = if (index < viewModelMutableStateFlow.value.spreads.size - 1) viewModelMutableStateFlow.value.spreads[index + 1] else null

    fun handleNavigation(index: Int) {
        if (insertedAds.isEmpty()) {
            opportunityToInsertAd(index)
            return
        }

        val updatedViewModelSpreads = viewModelMutableStateFlow.value.spreads.toMutableList()
        val visitedSpread = updatedViewModelSpreads[index]

        // A seen ad stays in place while the user remains on it.
        if (visitedSpread.isAd && adSpreadHasBeenSeen(visitedSpread)) return

        if (visitedSpread.isAd && !adSpreadHasBeenSeen(visitedSpread)) {
            insertedAds.firstOrNull { it.spreadIds.contains(visitedSpread.id) }?.let { seenAd ->
                val otherSpread = seenAd.other(visitedSpread)
                // Only the copy the user landed on stays in the list.
                updatedViewModelSpreads.removeAll { it.id == otherSpread.id }
                adsSawByTheUser.add(seenAd)
                viewModelMutableStateFlow.value = originalViewModel.copy(spreads = updatedViewModelSpreads)
            }
            return
        } else if (!visitedSpread.isAd && adsSawByTheUser.isNotEmpty()) {
            val ad = adsSawByTheUser.first()
            // Leaving the ad's neighbourhood removes it and resets both lists, so the next
            // navigation may insert a new flight.
            if (!adIsContiguous(
                    insertedAd = ad,
                    leftSpread = spreadToTheLeft(index),
                    rightSpread = spreadToTheRight(index),
                )
            ) {
                updatedViewModelSpreads.removeAll { ad.spreadIds.contains(it.id) }
                adsSawByTheUser.clear() // Remove all ads
                insertedAds.clear() // No ad should be seen by user
                viewModelMutableStateFlow.value = originalViewModel.copy(spreads = updatedViewModelSpreads)
            }

            return
        } else if (!visitedSpread.isAd && insertedAds.isNotEmpty()) {
            // Subtracts the pair's spreads lying before index so it still points at the visited
            // spread after removal; in s0 s1 L s2 R s3 s4, visiting s3 at 5 gives 3.
            var adjustedIndex = index
            updatedViewModelSpreads.forEachIndexed { i, spread ->
                if (insertedAds.first().spreadIds.contains(spread.id) && i < index) {
                    adjustedIndex--
                }
            }

            // Remove the first inserted ad's spreads from collection
            updatedViewModelSpreads.removeAll { insertedAds.first().spreadIds.contains(it.id) }

            // Add neighbour ads
            if (adjustedIndex > 0) {
                // right to left
                updatedViewModelSpreads.add(adjustedIndex, insertedAds.first().leftAd)
                adjustedIndex += 2 // 2, because left ad was added
            } else {
                adjustedIndex += 1 // Left to right order
            }

            if (adjustedIndex < updatedViewModelSpreads.size - 1) { // adding 1 ad to already existing on
                updatedViewModelSpreads.add(adjustedIndex, insertedAds.first().rightAd)
            }

            viewModelMutableStateFlow.value = originalViewModel.copy(spreads = updatedViewModelSpreads)
        }
    }
}
