/*
 * Contract: getAd maps a slot name to an ad identifier or null; display reports and a String state
 * complete it.
 */
package fi.selbenix.ads

interface ISlotAdSelector {
    fun release()
    fun adDidDisplay(adIdentifier: String, slotName: String)
    fun adDidNotDisplay(adIdentifier: String, slotName: String)
    fun enableAd(identifier: String)
    fun getAd(slot: String): String?
    fun getAdList(): List<SlotAdInfo>?
    fun getState(): String?
    fun setState(state: String)
}
