/*
 * Maps one show_on_launch entry. The three optional flags are stored privately as nullable values,
 * and public getters turn them into plain Booleans with defaults.
 */
package fi.selbenix.maggio.library.io.model

import com.google.gson.annotations.SerializedName

/**
 * A screen (asset pack HTML) shown once, or always, when the library opens.
 */
data class ShowOnLaunchConfiguration(
    @SerializedName("identifier") val identifier: String,
    @SerializedName("asset") val asset: String,
    @SerializedName("trigger_js") val triggerJs: String?,
    @SerializedName("persist_shown_flag_in_preferences") private val persistShownFlag: Boolean?,
    @SerializedName("accept_legacy_flag") private val acceptLegacy: Boolean?,
    @SerializedName("always_display") private val always: Boolean?,
) {
    /**
     * An absent flag counts as persisted, so this default is true. The other two flags default to
     * false.
     */
    val shouldPersistShownFlagInPreferences: Boolean get() = persistShownFlag ?: true
    val acceptLegacyFlag: Boolean get() = acceptLegacy ?: false
    val alwaysDisplay: Boolean get() = always ?: false
}
