/*
 * Holds the manual news caching setting read through Gson, along with an optional explanation
 * text.
 */
package fi.selbenix.maggio.library.io.model

import com.google.gson.annotations.SerializedName

data class NewsCacheConfig(
    @SerializedName("manual_enabled")
    private val manualEnabled: Boolean?,
    @SerializedName("manual_explanation")
    val manualCachingExplanation: String?
) {
    /**
     * Gson leaves the flag null when its key is absent, so a missing value counts as disabled.
     */
    val isManualCachingEnabled: Boolean
        get() = manualEnabled ?: false

    companion object {
        /**
         * Gives a config with manual caching off and no explanation.
         */
        fun default() = NewsCacheConfig(
            manualEnabled = false,
            manualCachingExplanation = null
        )
    }
}
