/*
 * A color is either inline light/dark variants or a string-list reference; asRef/asValue yield
 * null otherwise.
 */
package fi.selbenix.common.appconfig.n3k

sealed class ColorVariantsOrReference {
    data class Value(val variants: ColorVariants) : ColorVariantsOrReference()
    data class Ref(val reference: List<String>) : ColorVariantsOrReference()

    val asRef: Ref? get() = this as? Ref
    val asValue: Value? get() = this as? Value
}
