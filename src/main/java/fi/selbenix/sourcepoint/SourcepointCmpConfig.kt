/*
 * Parses the CMP's JSON configuration string into typed fields and a map of consent category ids
 * to names, reading every value once at construction.
 */
package fi.selbenix.sourcepoint

import org.json.JSONObject

internal class SourcepointCmpConfig(jsonConfig: String) {

    val accountId: Int
    val propertyId: Int
    val propertyName: String
    val pmId: String
    val campaignEnv: String
    val categories: Map<String, String>

    init {
        // org.json throws JSONException for a missing or mistyped required key, so construction
        // fails instead of yielding partial config.
        val json = JSONObject(jsonConfig)
        this.accountId = json.getInt("accountId")
        this.propertyId = json.getInt("propertyId")
        this.propertyName = json.getString("propertyName")
        this.pmId = json.getString("PMId")
        this.campaignEnv = json.getString("campaignEnv")
        val categories = mutableMapOf<String, String>()
        json.getJSONObject("consent_categories").apply {
            keys().forEach { key ->
                categories[key] = getString(key)
            }
        }
        // Exposed as a read-only Map copy.
        this.categories = categories.toMap()
    }
}
