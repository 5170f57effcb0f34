/*
 * Bundles the services an evaluation needs; only namespace is a var, so the evaluation scope can
 * be swapped while the other services stay fixed.
 */
package fi.selbenix.maggio.library.n3k

public data class MutableNamespaceContext(
    override val assetAccess: AssetAccess,
    override val dateFormatters: DateFormatters,
    override val fonts: Fonts,
    override val scaler: ValueScaler,
    override var namespace: EvaluationNamespace,
    override val typefaceMetrics: TypefaceMetrics,
) : EvaluationContext
