/*
 * Layout changes keyed by an item's original index: a forced height or an omitted placeholder.
 */
package fi.selbenix.maggio.library.n3k

sealed class StylingLayoutModifier {
    data class ForceHeight(val originalIndex: Int, val height: Double) : StylingLayoutModifier()
    data class OmitPlaceholder(val originalIndex: Int) : StylingLayoutModifier()
}
