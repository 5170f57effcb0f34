/*
 * Groups a font name, weight and style into one value whose equality covers all three.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.FontStyle

internal data class TypefaceKey(
    val name: String,
    val weight: Int,
    val style: FontStyle,
)
