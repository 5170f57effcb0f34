/*
 * Turns a text style template into a DisplayTextStyle by evaluating its expressions against the
 * call arguments. Arguments are bound by position to the template's parameter names and overlaid
 * on the caller's context. An optional base style supplies fallbacks. Each required property is
 * taken from the template first, then from the base, and a missing property raises
 * IncompleteValue. Family, style, weight and size then select a font descriptor, which is paired
 * with its typeface metrics.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.ColorVariants
import fi.selbenix.common.appconfig.n3k.ColorVariantsOrReference
import fi.selbenix.common.appconfig.n3k.ExpressionTreeNode
import fi.selbenix.common.appconfig.n3k.FontStyle
import fi.selbenix.common.appconfig.n3k.TextAlignment
import fi.selbenix.common.appconfig.n3k.TextStyle
import fi.selbenix.common.appconfig.n3k.TextStyleTemplate
import fi.selbenix.common.appconfig.n3k.TextStyleValue

internal data class TextStyleMacro(
    val template: TextStyleTemplate,
    val templateParams: List<String>,
) : Macro {
    override fun run(args: List<ExpressionTreeNode>, context: EvaluationContext): Any {
        // Arguments are evaluated in the caller's context. Zip stops at the shorter list, so with
        // params [a, b] and one argument only a is bound, and extra arguments are ignored.
        val paramNamespace = MapNamespace(templateParams.zip(args.map { it.evaluate(context) }).toMap())
        val paramsContext = context.withOverlayNamespace(paramNamespace)

        fun evaluate(node: ExpressionTreeNode) = node.evaluate(paramsContext)

        // Only the alignment expression is evaluated with textAlignmentsNamespace on top of the
        // parameters; every other property uses paramsContext without it.
        val contextWithEnums = paramsContext.withOverlayNamespace(textAlignmentsNamespace)

        fun runBadType(node: ExpressionTreeNode, expected: String, actual: String): Nothing {
            throw EvaluationError.BadExpressionType(
                node,
                expected,
                actual,
            )
        }

        fun runIncomplete(name: String): Nothing {
            throw EvaluationError.IncompleteValue(
                TextStyleTemplate::class,
                name,
            )
        }

        // The base may evaluate to a namespace wrapper, whose source style is used, or to a plain
        // TextStyle.Value. A null result throws MissingValue, and any other type throws
        // BadExpressionType.
        val textStyle: TextStyleValue? = template.base?.let { base ->
            when (val result = evaluate(base) ?: throw EvaluationError.MissingValue(base)) {
                is EvaluationNamespaceTextStyleWrapper -> result.textStyle.source
                is TextStyle.Value -> result.value
                else -> runBadType(base, "TextStyle or wrapper", result::class.toString())
            }
        }

        // A template alignment overrides the base alignment; if neither exists, evaluation fails
        // as incomplete.
        val alignment = template.alignment?.let { alignment ->
            when (val result = alignment.evaluate(contextWithEnums) ?: throw EvaluationError.MissingValue(alignment)) {
                is TextAlignment -> result
                else -> runBadType(alignment, "TextAlignment", result::class.toString())
            }
        } ?: textStyle?.alignment ?: runIncomplete("alignment")

        // An expression node is chosen first, from the template or else from the base. That node
        // is then evaluated with the parameters in scope, so a base size expression can also refer
        // to template parameters.
        val size = (template.size ?: textStyle?.size ?: runIncomplete("size")).let { size ->
            evaluate(size) ?: throw EvaluationError.MissingValue(size)
        }
        val sizeDouble = size.forceAsDouble()

        // Returns null only when the template lacks the property, which lets the caller fall back
        // to the base. A present node that evaluates to null or to the wrong type throws instead
        // of falling back.
        fun <T : Any> readTemplate(
            property: (TextStyleTemplate) -> ExpressionTreeNode?,
            type: (Any) -> T?,
            typeDesc: String,
        ): T? {
            val node = property(template) ?: return null
            val value = evaluate(node) ?: throw EvaluationError.MissingValue(node)
            return type(value) ?: runBadType(node, typeDesc, value::class.toString())
        }

        val fontFamily = readTemplate(TextStyleTemplate::family, { it as? String }, String::class.toString())
            ?: textStyle?.family
            ?: runIncomplete("family")
        val fontWeight = readTemplate(TextStyleTemplate::weight, { it as? Int }, Int::class.toString())
            ?: textStyle?.weight
            ?: runIncomplete("weight")
        val fontStyle = readTemplate(TextStyleTemplate::style, { it as? FontStyle }, FontStyle::class.toString())
            ?: textStyle?.style
            ?: runIncomplete("style")

        // A size is passed here but is not included in FontNotFound, so the error reports only
        // family, style and weight.
        val fontDescriptor = context.fonts.fontDescriptor(fontFamily, fontStyle, fontWeight, sizeDouble)
            ?: throw EvaluationError.FontNotFound(fontFamily, fontStyle, fontWeight)

        val metrics = context.typefaceMetrics.metricsForFontDescriptor(fontDescriptor)

        val measuredFontDescriptor = MeasuredFontDescriptor(fontDescriptor, metrics)

        // For the base color, a reference is resolved in the caller's original namespace, not the
        // parameter overlay. If that value is not a DisplayColorVariants, the cast yields null and
        // the result is IncompleteValue.
        val color = template.color?.let { color ->
            when (val result = evaluate(color) ?: throw EvaluationError.MissingValue(color)) {
                is ColorVariants -> DisplayColorVariants.specColors(result)
                is DisplayColorVariants -> result
                else -> runBadType(color, "ColorVariants or DisplayColorStyle", result::class.toString())
            }
        } ?: textStyle?.color?.let { color: ColorVariantsOrReference ->
            color.asValue?.let { DisplayColorVariants.specColors(it.variants) }
                ?: color.asRef?.let {
                    context.namespace.value(it.reference) as? DisplayColorVariants
                }
        } ?: runIncomplete("color")

        // These four are copied as they are, without evaluation, and may all stay null because no
        // fallback error is raised.
        val extraHeight = template.extraHeight ?: textStyle?.extraHeight
        val letterSpacing = template.letterSpacing ?: textStyle?.letterSpacing
        val lineHeightMultiplier = template.lineHeightMultiplier ?: textStyle?.lineHeightMultiplier
        val lineSpacing = template.lineSpacing ?: textStyle?.lineSpacing

        return DisplayTextStyle(
            source = textStyle,
            alignment = alignment,
            font = measuredFontDescriptor,
            extraHeight = extraHeight,
            letterSpacing = letterSpacing,
            lineHeightMultiplier = lineHeightMultiplier,
            lineSpacing = lineSpacing,
            colorVariants = color,
        )
    }
}
