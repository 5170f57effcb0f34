package fi.selbenix.ads

/**
 * One showing of [ad] in the slot [slotName], as the slot ad selector chose it.
 */
class SlotAdFlight(val ad: Ad, val slotName: String) {
    var isUsedInAdView: Boolean = false
        private set

    fun setUsedInAdView() {
        isUsedInAdView = true
    }

    override fun toString(): String = "SlotAdFlight(${ad.identifier}, $slotName)"
}
