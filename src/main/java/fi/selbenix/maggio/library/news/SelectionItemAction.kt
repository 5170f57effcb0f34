package fi.selbenix.maggio.library.news

/** What a tap on a list item (or a link) led to. */
enum class SelectionItemAction {
    NOT_HANDLED,
    PRESENTED,
    NAVIGATION_HANDLED,
    INTERACTION_HANDLED,
}
