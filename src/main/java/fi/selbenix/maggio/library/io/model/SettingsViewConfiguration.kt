/*
 * Gson-mapped settings screen configuration, made of optional display styling and optional extra
 * groups of buttons. DisplayConfig bundles the group title font, button and toggle styles keyed by
 * JSON object keys, and a Colors set. Both top-level fields are nullable, so an absent key leaves
 * them null.
 */
package fi.selbenix.maggio.library.io.model

import com.google.gson.annotations.SerializedName
import fi.selbenix.common.appconfig.ColorGroup
import fi.selbenix.common.appconfig.FontConfig
import fi.selbenix.maggio.library.ui.config.ButtonDisplayConfig

data class SettingsViewConfiguration(
    @SerializedName("display_config") val displayConfig: DisplayConfig?,
    @SerializedName("extra_groups") val extraGroups: List<SettingsViewGroup>?,
) {
    data class DisplayConfig(
        @SerializedName("groups_title_font") val groupsTitleFont: FontConfig,
        @SerializedName("buttons") val buttons: Map<String, ButtonDisplayConfig>,
        @SerializedName("toggles") val toggles: Map<String, ToggleDisplayConfig>,
        @SerializedName("colors") val colors: Colors,
    )

    /**
     * Style for one toggle: its font and its selection colour group.
     */
    data class ToggleDisplayConfig(
        @SerializedName("font") val font: FontConfig,
        @SerializedName("selection_color") val selectionColor: ColorGroup,
    )

    /**
     * Colour groups for the screen background, and for the background, border and title of each
     * group and the help text.
     */
    data class Colors(
        @SerializedName("background") val background: ColorGroup,
        @SerializedName("groups_background") val groupsBackground: ColorGroup,
        @SerializedName("groups_border") val groupsBorder: ColorGroup,
        @SerializedName("groups_title") val groupsTitle: ColorGroup,
        @SerializedName("help_text") val helpText: ColorGroup,
    )
}
