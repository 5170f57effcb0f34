package fi.selbenix.common.appconfig.n3k

/**
 * JSON: {"number": 1}, {"string": "a"}, {"numberAndUnit": {"number": 12, "unit": "pt"}} or
 * {"reference": <reference>}. A number without fraction or exponent is kept as an Int.
 */
sealed class ExpressionTreeAtom {
    data class Number(val number: kotlin.Number) : ExpressionTreeAtom()
    data class String(val string: kotlin.String) : ExpressionTreeAtom()
    data class NumberAndUnit(val number: Double, val unit: SizeUnit) : ExpressionTreeAtom()
    data class Reference(val reference: ExpressionTreeReference) : ExpressionTreeAtom()
}
