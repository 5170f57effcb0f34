package fi.selbenix.editions.internal.ads

internal enum class EpaperAdPlacementMode { SLOT, DYNAMIC, NONE }

/** The appconfig's epaper_ad_placement_mode; anything else than "dynamic" or "none" means slot ads. */
internal fun getEpaperAdPlacementMode(value: String?): EpaperAdPlacementMode = when (value?.lowercase()) {
    "dynamic" -> EpaperAdPlacementMode.DYNAMIC
    "none" -> EpaperAdPlacementMode.NONE
    else -> EpaperAdPlacementMode.SLOT
}
