package fi.selbenix.maggio.library.ads

import android.content.Context
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import fi.selbenix.ads.AdManager
import fi.selbenix.ads.SlotAdFlight
import fi.selbenix.common.AdViewContainer
import fi.selbenix.common.AdViewProvider
import fi.selbenix.common.IntSize

/**
 * Ad provider for the internal ad serving.
 * Ad serving uses nested json structure which describes the available ad slot
 * ad sizes which might be used with the slot. See json structure from example below:
 *
 * ```
 * {
 *   "alternatives":[
 *     {
 *       "slot_name": "400x600",
 *       "native_width": 400,
 *       "native_height": 600,
 *       "min_width": null,
 *       "max_width": 700,
 *       "scale_down_to_min_width": 400,
 *       "scale_up_to_max_width": 700
 *     },
 *     {
 *       "slot_name": "1024x1024",
 *       "native_width": 1024,
 *       "native_height": 1024,
 *       "min_width": null,
 *       "max_width": null,
 *       "scale_down_to_min_width": 0,
 *       "scale_up_to_max_width": 0
 *     }
 *   ]
 * }
 * ```
 * @param adManager [AdManager] instance where the actual ad content and handling is completed.
 */
class RichieAdViewProvider(private val adManager: AdManager) : AdViewProvider {

    companion object {
        const val AD_PROVIDER_ID = "richie"
    }

    override val id: String = AD_PROVIDER_ID
    override var context: Context? = null
    override var iabConsentString: String? = null
    override var usPrivacyConsentString: String? = null

    override fun createAdView(adData: String, availableWidth: Int, availableHeight: Int): AdViewContainer? {
        // With no context set, no ad view is created.
        val context = this.context ?: return null
        val alternativesContainer: RichieAdViewSizeAlternatives = run {
            val gson = Gson()
            // An empty string gives null here; malformed JSON makes Gson throw, which is not
            // caught.
            gson.fromJson(adData, RichieAdViewSizeAlternatives::class.java)
        } ?: return null
        val alternatives = alternativesContainer.alternatives?.map { it } ?: return null
        // A null bound means that side is unbounded; both bounds are inclusive. With the class
        // example and availableWidth 800, the "400x600" slot (max 700) is dropped and "1024x1024"
        // stays.
        val eligibleSizes: List<RichieAdViewSizeAlternative> = alternatives.filter { inSize ->
            inSize.maxWidth ?: Int.MAX_VALUE >= availableWidth &&
                inSize.minWidth ?: Int.MIN_VALUE <= availableWidth
        }.toList()

        var foundFlight: SlotAdFlight? = null
        var foundAlternative: RichieAdViewSizeAlternative? = null
        // Eligible alternatives are asked for a flight in list order; the first match is kept
        // and later alternatives are not queried.
        eligibleSizes.forEach { sizeAlternative ->
            if (foundFlight != null) return@forEach
            foundFlight = adManager.nextFlightForSlot(sizeAlternative.slotName)
            if (foundFlight != null) {
                foundAlternative = sizeAlternative
            }
        }

        val flight = foundFlight
        val alternative = foundAlternative
        if (flight == null || alternative == null) {
            return null
        }
        val fitSize = alternative.sizeToFitInWidth(availableWidth)
        return RichieAdView(context, fitSize.width, fitSize.height, flight)
    }

    data class RichieAdViewSizeAlternatives(
        @SerializedName("alternatives")
        val alternatives: List<RichieAdViewSizeAlternative>?
    )

    data class RichieAdViewSizeAlternative(
        @SerializedName("slot_name")
        val slotName: String,
        @SerializedName("native_width")
        val nativeWidth: Int,
        @SerializedName("native_height")
        val nativeHeight: Int,
        @SerializedName("min_width")
        val minWidth: Int?,
        @SerializedName("max_width")
        val maxWidth: Int?,
        @SerializedName("scale_down_to_min_width")
        val scaleDownToMinWidth: Int,
        @SerializedName("scale_up_to_max_width")
        val scaleUpToMaxWidth: Int
    ) {
        /**
         * Scales proportionally, keeping the native aspect ratio. For 400x600 with scaleUp 700 and
         * availableWidth 500: width 500, height 600 * 500 / 400 = 750.
         */
        fun sizeToFitInWidth(availableWidth: Int): IntSize {
            // A zero (or negative) limit turns off scaling in that direction.
            val canBeScaledUp = scaleUpToMaxWidth > 0
            val canBeScaledDown = scaleDownToMinWidth > 0
            val needsToBeScaledUp = nativeWidth < availableWidth
            val needsToBeScaledDown = nativeWidth > availableWidth
            if (needsToBeScaledUp && canBeScaledUp) {
                val newWidth = minOf(availableWidth, scaleUpToMaxWidth)
                val newHeight = ((nativeHeight * newWidth).toFloat() / nativeWidth).toInt()
                return IntSize(newWidth, newHeight)
            }
            if (needsToBeScaledDown && canBeScaledDown) {
                // The width never drops below scaleDownToMinWidth, so the result can be wider than
                // availableWidth.
                val newWidth = maxOf(availableWidth, scaleDownToMinWidth)
                val newHeight = ((nativeHeight * newWidth).toFloat() / nativeWidth).toInt()
                return IntSize(newWidth, newHeight)
            }
            // When no scaling applies, the native size is kept even if it exceeds availableWidth.
            return IntSize(nativeWidth, nativeHeight)
        }
    }
}
