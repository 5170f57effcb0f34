/*
 * Hands out a SlotAdFlight for one slot name or several, links a flight to an AdView, invalidates
 * flights and tells whether slot ads are downloading.
 */
package fi.selbenix.ads.interfaces;

import fi.selbenix.ads.AdView;
import fi.selbenix.ads.SlotAdFlight;

import java.util.Collection;

public interface SlotAds {
    SlotAdFlight nextFlightForSlot(String slotName);

    SlotAdFlight nextFlightForSlots(String... slotNames);

    SlotAdFlight nextFlightForSlots(Collection<String> slotNames);

    void registerAdViewWithSlotAd(AdView adView, SlotAdFlight slotAdFlight);

    void invalidateSlotAdFlight(SlotAdFlight slotAdFlight);

    boolean isDownloadingSlotAds();
}
