package fi.selbenix.maggio.library.ui

import fi.selbenix.maggio.library.model.TabConfiguration

/** A tab page that can tell whether it still shows the tab configured at its position. */
interface TabConfigEquality {
    val position: Int
    fun matches(tabConfiguration: TabConfiguration): Boolean
}
