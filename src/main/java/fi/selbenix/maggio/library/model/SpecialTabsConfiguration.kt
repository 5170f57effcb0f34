package fi.selbenix.maggio.library.model

data class SpecialTabsConfiguration(
    val bookmarks: SpecialTabConfig,
    val downloads: SpecialTabConfig,
    val settings: SpecialTabConfig,
)
