/*
 * Exposes mutable view state to evaluation by name. Only "width", read from bounds, resolves, and
 * every other name gives null.
 */
package fi.selbenix.maggio.library.n3k

data class ViewInfo(
    var colorMode: ColorMode,
    var scale: Double,
    var bounds: LayoutRect
) : EvaluationNamespace {
    override fun get(name: String): Any? =
            when (name) {
                "width" ->
                    bounds.width
                else ->
                    null
            }
}
