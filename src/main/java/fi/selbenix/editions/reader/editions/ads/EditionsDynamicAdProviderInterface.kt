/*
 * Returns the next dynamic ad flight to place, or null when none is given.
 */
package fi.selbenix.editions.reader.editions.ads

import fi.selbenix.ads.SlotAdFlight

internal interface EditionsDynamicAdProviderInterface {

    fun nextFlight(): SlotAdFlight?
}
