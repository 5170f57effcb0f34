/*
 * The result of picking a layout: ignore, a found ItemLayout, or not found.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.ItemLayout

sealed class SelectedLayout {
    object Ignore : SelectedLayout()
    data class Layout(val itemLayout: ItemLayout) : SelectedLayout()
    object NotFound : SelectedLayout()
}
