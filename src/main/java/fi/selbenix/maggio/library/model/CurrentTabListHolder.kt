package fi.selbenix.maggio.library.model

/**
 * The tabs each tab group shows right now (editable groups change them), by group id.
 */
object CurrentTabListHolder {
    val tabsConfiguration: MutableMap<String, Array<TabConfiguration>> = mutableMapOf()
}
