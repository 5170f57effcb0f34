package fi.selbenix.maggio.library.ui.tabs

/** Where a tab is pinned in the tab bar (the appconfig's pinning 0, 1, 2). */
enum class TabGroup {
    TAB_GROUP_LEFT,
    TAB_GROUP_CENTER,
    TAB_GROUP_RIGHT,
}
