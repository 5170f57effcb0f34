/*
 * Holds a list of layout modifiers and answers per-index questions about them; adding returns a
 * new instance and leaves this one unchanged.
 */
package fi.selbenix.maggio.library.n3k

data class StylingLayoutModifiers(val modifiers: List<StylingLayoutModifier>) {
    /**
     * New modifiers go first, so forcedHeight, which takes the first match, prefers them over
     * older ones for the same index.
     */
    fun adding(modifiers: List<StylingLayoutModifier>): StylingLayoutModifiers =
        StylingLayoutModifiers(
            modifiers + this.modifiers,
        )

    fun forcedHeight(originalIndex: Int): Double? {
        val forceHeight =
            modifiers
                .filterIsInstance<StylingLayoutModifier.ForceHeight>()
                .firstOrNull { it.originalIndex == originalIndex }
        return forceHeight?.height
    }

    val containsForceHeight: Boolean
        get() = modifiers.any { it is StylingLayoutModifier.ForceHeight }

    val containsOmitPlaceholder: Boolean
        get() = modifiers.any { it is StylingLayoutModifier.OmitPlaceholder }

    fun shouldOmitPlaceholder(originalIndex: Int): Boolean =
        modifiers.any {
            it is StylingLayoutModifier.OmitPlaceholder && it.originalIndex == originalIndex
        }

    companion object {
        val empty = StylingLayoutModifiers(emptyList())
    }
}
