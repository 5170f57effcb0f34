/*
 * Defines the services that expression evaluation reads, and lets a caller layer extra names over
 * the current namespace by returning a new context that shares every other service.
 */
package fi.selbenix.maggio.library.n3k

public interface EvaluationContext {
    public val assetAccess: AssetAccess
    public val dateFormatters: DateFormatters
    public val fonts: Fonts
    public val namespace: EvaluationNamespace
    public val scaler: ValueScaler
    public val typefaceMetrics: TypefaceMetrics

    public fun withOverlayNamespace(names: EvaluationNamespace): EvaluationContext {
        val newNamespace = ReadOnlySplitNamespace(namespace, names)
        return DefaultContext(
            assetAccess,
            dateFormatters,
            fonts,
            scaler,
            newNamespace,
            typefaceMetrics
        )
    }
}
