package fi.selbenix.maggio.library.ui.config

import fi.selbenix.common.appconfig.ColorGroup

/**
 * The top bar of the section fronts and articles (navigation mode with_buttons).
 */
data class TopBarConfig(
    val backButtonColor: ColorGroup,
    val backgroundColor: ColorGroup,
    val logo: String,
    val logoWidth: Int?,
    val logoBarHeight: Int?,
    val logoBarButtonAlignment: TopBarButtonAlignment,
    val buttonWidth: Int?,
    val buttonSpacing: Int?,
    val searchConfig: SearchConfig?,
    val settingsConfig: ButtonConfig?,
    val notificationsConfig: ButtonConfig?,
    val shareArticleConfig: ButtonConfig?,
    val bookmarkConfig: ToggleButtonConfig?,
    val actionsMenuConfig: ButtonConfig?,
    val podcastConfig: ButtonConfig?,
    val titleConfig: TitleConfig?,
    // The appconfig has no key for it, so the downloads button keeps the default colours.
    val downloadsConfig: ButtonConfig? = null,
)

data class SearchConfig(val icon: String, val searchBaseUrlTemplate: String, val searchColorGroup: ColorGroup)

data class ButtonConfig(val icon: String, val colorGroup: ColorGroup)

data class ToggleButtonConfig(val selected: ButtonConfig, val unselected: ButtonConfig)

data class TitleConfig(
    val font: String,
    val size: Int,
    val colorGroup: ColorGroup,
    val article: ArticleConfig,
    val section: SectionConfig,
)

data class ArticleConfig(val case: CaseMode)

data class SectionConfig(val case: CaseMode)

enum class CaseMode { UPPER, PASS_THROUGH }

enum class TopBarButtonAlignment(val stringValue: String) {
    TOP("top"),
    CENTER("center"),
    BOTTOM("bottom"),
}

/**
 * The buttons a section front shows in its top bar, in order: those the config gives an icon.
 */
fun TopBarConfig?.frontSectionButtons(): List<String> {
    val config = this ?: return emptyList()
    return listOfNotNull(
        config.searchConfig?.let { "Search" },
        config.notificationsConfig?.let { "Notifications" },
        config.settingsConfig?.let { "Settings" },
    )
}
