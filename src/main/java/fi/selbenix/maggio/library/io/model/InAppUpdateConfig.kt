package fi.selbenix.maggio.library.io.model

import com.google.gson.annotations.SerializedName

/**
 * Holds in-app update settings read through Gson: an enabled flag plus the flexible and immediate
 * update thresholds, in days.
 */
data class InAppUpdateConfig(
    @SerializedName("enabled")
    val isEnabled: Boolean,
    @SerializedName("flexible_update_threshold_days")
    val flexibleUpdateThreshold: Int,
    @SerializedName("immediate_update_threshold_days")
    val immediateUpdateThreshold: Int
)
