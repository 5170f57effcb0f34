/*
 * Supplies the next ad flight for one fixed slot name by asking the ad manager for it on each
 * call.
 */
package fi.selbenix.editions.reader.editions.ads

import fi.selbenix.ads.AdManager
import fi.selbenix.ads.SlotAdFlight

internal class EditionsDynamicAdProvider(private val adManager: AdManager, private val slotName: String) :
    EditionsDynamicAdProviderInterface {

    override fun nextFlight(): SlotAdFlight? {
        return adManager.nextFlightForSlot(slotName)
    }
}
