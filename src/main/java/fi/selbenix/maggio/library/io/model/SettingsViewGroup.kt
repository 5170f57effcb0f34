/*
 * Gson-mapped group of settings buttons, with an optional title and an optional button display
 * config; buttons is non-nullable.
 */
package fi.selbenix.maggio.library.io.model

import com.google.gson.annotations.SerializedName
import fi.selbenix.maggio.library.ui.config.ButtonDisplayConfig

data class SettingsViewGroup(
    @SerializedName("buttons") val buttons: List<SettingsViewButton>,
    @SerializedName("title") val title: String?,
    @SerializedName("button_display_config") val buttonDisplayConfig: ButtonDisplayConfig?,
)
