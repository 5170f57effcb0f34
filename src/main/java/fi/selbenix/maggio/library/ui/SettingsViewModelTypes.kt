package fi.selbenix.maggio.library.ui

import android.graphics.Typeface
import fi.selbenix.common.appconfig.ColorGroup

/** An entry of a settings button group: a button, or a progress row with its cancel button. */
sealed interface SettingsButtonItem

/** What the settings page shows, top to bottom. */
data class SettingsViewModel(
    val items: List<SettingsViewModelItem>,
    val backgroundColor: ColorGroup?,
    val config: UiConfig,
)

sealed class SettingsViewModelItem {
    data class ButtonGroup(
        val title: String?,
        val items: List<SettingsButtonItem>,
        val footer: String?,
        val trailingButton: SettingsButton?,
    ) : SettingsViewModelItem()

    data class Toggle(
        val title: String,
        val description: String,
        val options: List<String>,
        val selectedIndex: Int,
        val toggleType: ToggleType,
        val uiConfig: UiConfig?,
    ) : SettingsViewModelItem()

    data class AppVersion(val text: CharSequence, val onClick: (() -> Unit)?) : SettingsViewModelItem()
}

sealed class SettingsViewModelResult {
    data class New(val model: SettingsViewModel) : SettingsViewModelResult()

    /** The model was changed in place; only the items at these indexes need redrawing. */
    data class Updated(val model: SettingsViewModel, val updatedItems: List<Int>) : SettingsViewModelResult()
}

enum class ToggleType { STORAGE_SELECTION }

/** Fonts and colours of the settings page; null keeps the layout's own. */
data class UiConfig(
    val groupTitleFont: Font?,
    val groupTitleTextColor: Int?,
    val groupHelpTextColor: Int?,
    val background: SettingsBackgroundConfig?,
    val font: Font?,
    val selectionIndicatorColor: Int?,
) {
    data class Font(val typeface: Typeface, val size: Float)
}
