/*
 * One slot-ad entry from getAdList; byteSize is 0 when absent.
 */
package fi.selbenix.ads

import java.net.URL

data class SlotAdInfo(val id: String, val url: URL, val byteSize: Long)
