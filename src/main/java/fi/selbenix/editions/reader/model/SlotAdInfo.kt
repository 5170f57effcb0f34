package fi.selbenix.editions.reader.model

import fi.selbenix.ads.SlotAdFlight

/** A slot ad flight and the spread index (in the issue without ads) it is shown at. */
data class SlotAdInfo(val flight: SlotAdFlight, val position: Int)
