package fi.selbenix.swiper

import fi.selbenix.ads.AdView
import fi.selbenix.ads.SlotAdFlight

/** Gives the swiper the ads (flights) of its ad slot and their views. */
interface SwiperSlotAdProvider {
    fun nextFlight(): SlotAdFlight?
    fun viewForAdFlight(slotAdFlight: SlotAdFlight): AdView
}

/**
 * Decides when the swiper shows an ad: after every [pagesBetweenAds] pages the user has seen, the
 * next flight of the provider, if it has one.
 */
class SwiperSlotAdViewPolicy(val provider: SwiperSlotAdProvider, private val pagesBetweenAds: Int = 5) {
    private var pagesSeen = 0

    fun flightAfterPageAppeared(): SlotAdFlight? {
        pagesSeen++
        if (pagesSeen < pagesBetweenAds) return null
        return provider.nextFlight()?.also { pagesSeen = 0 }
    }
}
