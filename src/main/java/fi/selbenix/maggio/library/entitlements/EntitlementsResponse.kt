/*
 * Gson maps the endpoint's JSON token and analytics_data into this response.
 */
package fi.selbenix.maggio.library.entitlements

import com.google.gson.annotations.SerializedName

data class EntitlementsResponse(
    @SerializedName("token") val token: String,
    @SerializedName("analytics_data") val analyticsData: Map<*, *>?,
)
