/*
 * Builds the swiper stack. An AdDisplayingDataSource wraps the caller's data source and delegate,
 * serves as both data source and delegate of a SwiperView, is linked back to that view, and is
 * exposed as the Swiper. The controller is also the SwiperSlotAdProvider, offering no flights and
 * wrapping a given flight in a black AdView. handleEvent turns model events into quiet page edits
 * that a StateUpdated event commits.
 */
package fi.selbenix.swiper

import android.content.Context
import android.graphics.Color

import fi.selbenix.ads.AdView
import fi.selbenix.ads.SlotAdFlight

import kotlin.ranges.IntRange

import kotlinx.coroutines.flow.SharedFlow

class SwiperViewController(
    private val context: Context,
    dataSource: Swiper.DataSource,
    delegate: Swiper.Delegate
) :
    SwiperSlotAdProvider {

    private val adDisplayingDataSource: AdDisplayingDataSource

    val swiperView: SwiperView

    val currentPageFlow: SharedFlow<Int>
        get() = swiperView.currentPageFlow

    val swiper: Swiper
        get() = adDisplayingDataSource

    override fun nextFlight(): SlotAdFlight? {
        return null
    }

    override fun viewForAdFlight(slotAdFlight: SlotAdFlight): AdView {
        val adView = AdView(context)
        adView.setBackgroundColor(Color.BLACK)
        adView.configure(slotAdFlight, null)
        return adView
    }

    fun setSwipeEnabled(enabled: Boolean) {
        swiperView.setSwipeEnabled(enabled)
    }

    /**
     * The wrapper gets its origin source and delegate before the SwiperView is built on it, and
     * the view exists only afterwards, so setSwiper comes last.
     */
    init {
        adDisplayingDataSource = AdDisplayingDataSource(SwiperSlotAdViewPolicy(this))
        adDisplayingDataSource.setOriginDataSource(dataSource)
        adDisplayingDataSource.setOriginDelegate(delegate)
        swiperView = SwiperView(context, adDisplayingDataSource, adDisplayingDataSource)
        adDisplayingDataSource.setSwiper(swiperView)
    }

    /**
     * The pager sees added and removed entries only after a StateUpdated event follows them.
     */
    fun handleEvent(event: Event) {
        when (event) {
            is Event.EntriesAdded -> swiperView.insertPagesQuietly(event.indexes)
            is Event.EntryRemoved -> swiperView.removePageQuietly(event.index)
            is Event.StateUpdated -> swiperView.notifyOfUpdateCompletion()
        }
    }

    sealed class Event {
        data class EntriesAdded(val indexes: IntRange) : Event()
        data class EntryRemoved(val index: Int) : Event()
        object StateUpdated : Event()
    }
}
