/*
 * Supplies each tab's group, title text and title view by index.
 */
package fi.selbenix.maggio.library.ui.tabs

import android.view.View

interface TabTitleProvider {
    val count: Int
    fun getTabGroup(index: Int): TabGroup
    fun getTitle(index: Int): String
    fun getTitleView(index: Int): View
}
