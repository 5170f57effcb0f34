/*
 * Turns parsed expression trees into plain Kotlin values against an EvaluationContext, and
 * supplies the numeric and namespace coercion helpers used along the way. A node either becomes an
 * atom value or goes through opNodeFunc, which picks an evaluator for each operator. Arithmetic
 * and comparison evaluators require both operands to be non-null first. AND, OR and NIL_COALESCE
 * evaluate their own operands so they can skip the right side. A reference looks up its name in
 * context.namespace and then walks its specifier chain recursively, each step taking the previous
 * step's value as input. Binary helpers try same-type operations first and then widen both sides
 * to Double; operand pairs that fit neither path throw InvalidOperation.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.ExpressionOperator
import fi.selbenix.common.appconfig.n3k.ExpressionTreeAtom
import fi.selbenix.common.appconfig.n3k.ExpressionTreeNode
import fi.selbenix.common.appconfig.n3k.ExpressionTreeReference
import fi.selbenix.common.appconfig.n3k.ExpressionTreeReferenceSpecifier
import fi.selbenix.common.unsafeCast
import kotlin.math.roundToInt
import kotlin.reflect.KClass

/**
 * Same-type pairs are tried in order Int, Double, Float, String, then mixed numbers are widened.
 * For example, 2 + 1.5 matches no same-type pair, so both sides become Double and the result is
 * 3.5. "a" + 1 cannot be widened and throws InvalidOperation.
 */
private fun opAddition(lhs: Any, rhs: Any): Any {
    op<Int>(Int::plus, lhs, rhs)?.let { return it }
    op<Double>(Double::plus, lhs, rhs)?.let { return it }
    op<Float>(Float::plus, lhs, rhs)?.let { return it }
    op<String>(String::plus, lhs, rhs)?.let { return it }
    return opAsDouble(Double::plus, lhs, rhs)
        ?: throw EvaluationError.InvalidOperation(ExpressionOperator.ADDITION, lhs, rhs)
}

@Suppress("ComplexRedundantLet")
private fun evaluateAnd(lhsNode: ExpressionTreeNode, rhsNode: ExpressionTreeNode, context: EvaluationContext): Any {
    // The left operand must be a Boolean: null throws MissingValue and any other type throws
    // InvalidOperation.
    val lhs =
        evaluate(lhsNode, context)?.let {
            it as? Boolean ?: throw EvaluationError.InvalidOperation(ExpressionOperator.AND, lhsNode, rhsNode)
        } ?: throw EvaluationError.MissingValue(lhsNode)
    // The right side is evaluated only when the left is true, so false AND an unresolvable
    // reference yields false without error.
    if (!lhs) return false
    val rhs =
        evaluate(rhsNode, context)?.let {
            it as? Boolean ?: throw EvaluationError.InvalidOperation(ExpressionOperator.AND, lhsNode, rhsNode)
        } ?: throw EvaluationError.MissingValue(rhsNode)
    return lhs && rhs
}

/**
 * Int / Int is integer division, so 7 / 2 gives 3 and an Int zero divisor throws
 * ArithmeticException. 7 / 2.0 is widened and gives 3.5.
 */
private fun opDivision(lhs: Any, rhs: Any): Any {
    op<Int>(Int::div, lhs, rhs)?.let { return it }
    op<Double>(Double::div, lhs, rhs)?.let { return it }
    op<Float>(Float::div, lhs, rhs)?.let { return it }
    return opAsDouble(Double::div, lhs, rhs)
        ?: throw EvaluationError.InvalidOperation(ExpressionOperator.DIVISION, lhs, rhs)
}

/**
 * Same-type Int, Double or String pairs use equals. Other numeric mixes compare as Double, so 1 ==
 * 1.0 is true. Any other pairing throws InvalidOperation.
 */
private fun opEquals(lhs: Any, rhs: Any): Any {
    boolOp<Int>(Int::equals, lhs, rhs)?.let { return it }
    boolOp<Double>(Double::equals, lhs, rhs)?.let { return it }
    boolOp<String>(String::equals, lhs, rhs)?.let { return it }
    nullComparison(Boolean::equals, lhs, rhs)?.let { return it }
    return numericComparison(Double::equals, lhs, rhs)
        ?: throw EvaluationError.InvalidOperation(ExpressionOperator.EQUALS, lhs, rhs)
}

private fun greaterThan(lhs: Double, rhs: Double): Boolean = lhs.compareTo(rhs) > 0

private fun greaterThanOrEqual(lhs: Double, rhs: Double): Boolean = lhs.compareTo(rhs) >= 0

private fun lessThan(lhs: Double, rhs: Double): Boolean = lhs.compareTo(rhs) < 0

private fun lessThanOrEqual(lhs: Double, rhs: Double): Boolean = lhs.compareTo(rhs) <= 0

/**
 * Int pairs and Double pairs compare directly, and mixed numbers are widened, so 3 > 2.5 is true.
 * Strings reach no branch here and throw InvalidOperation.
 */
private fun opGT(lhs: Any, rhs: Any): Any {
    // The explicitly typed val picks which overload of compareTo the function reference denotes,
    // matching compareOp's (T, T) -> Int parameter.
    val intCompareTo: (Int, Int) -> Int = Int::compareTo
    compareOp<Int>(intCompareTo, lhs, rhs)?.let { return it > 0 }
    val doubleCompareTo: (Double, Double) -> Int = Double::compareTo
    compareOp<Double>(doubleCompareTo, lhs, rhs)?.let { return it > 0 }
    return numericComparison(::greaterThan, lhs, rhs)
        ?: throw EvaluationError.InvalidOperation(ExpressionOperator.GT, lhs, rhs)
}

/**
 * Follows the same steps as opGT, with the sign test being >= 0.
 */
private fun opGTE(lhs: Any, rhs: Any): Any {
    val intCompareTo: (Int, Int) -> Int = Int::compareTo
    compareOp<Int>(intCompareTo, lhs, rhs)?.let { return it >= 0 }
    val doubleCompareTo: (Double, Double) -> Int = Double::compareTo
    compareOp<Double>(doubleCompareTo, lhs, rhs)?.let { return it >= 0 }
    return numericComparison(::greaterThanOrEqual, lhs, rhs)
        ?: throw EvaluationError.InvalidOperation(ExpressionOperator.GTE, lhs, rhs)
}

/**
 * Follows the same steps as opGT, with the sign test being < 0.
 */
private fun opLT(lhs: Any, rhs: Any): Any {
    val intCompareTo: (Int, Int) -> Int = Int::compareTo
    compareOp<Int>(intCompareTo, lhs, rhs)?.let { return it < 0 }
    val doubleCompareTo: (Double, Double) -> Int = Double::compareTo
    compareOp<Double>(doubleCompareTo, lhs, rhs)?.let { return it < 0 }
    return numericComparison(::lessThan, lhs, rhs)
        ?: throw EvaluationError.InvalidOperation(ExpressionOperator.LT, lhs, rhs)
}

/**
 * Follows the same steps as opGT, with the sign test being <= 0.
 */
private fun opLTE(lhs: Any, rhs: Any): Any {
    val intCompareTo: (Int, Int) -> Int = Int::compareTo
    compareOp<Int>(intCompareTo, lhs, rhs)?.let { return it <= 0 }
    val doubleCompareTo: (Double, Double) -> Int = Double::compareTo
    compareOp<Double>(doubleCompareTo, lhs, rhs)?.let { return it <= 0 }
    return numericComparison(::lessThanOrEqual, lhs, rhs)
        ?: throw EvaluationError.InvalidOperation(ExpressionOperator.LTE, lhs, rhs)
}

/**
 * Uses the same type ladder as opAddition without the String step, so 3 * 0.5 is widened to 1.5.
 */
private fun opMultiplication(lhs: Any, rhs: Any): Any {
    op<Int>(Int::times, lhs, rhs)?.let { return it }
    op<Double>(Double::times, lhs, rhs)?.let { return it }
    op<Float>(Float::times, lhs, rhs)?.let { return it }
    return opAsDouble(Double::times, lhs, rhs)
        ?: throw EvaluationError.InvalidOperation(ExpressionOperator.MULTIPLICATION, lhs, rhs)
}

/**
 * Returns the left value whenever it is non-null. The right side is evaluated only for a null
 * left, and a null right throws MissingValue. Exceptions raised while evaluating the left still
 * propagate.
 */
private fun evaluateNilCoalesce(lhsNode: ExpressionTreeNode, rhsNode: ExpressionTreeNode, context: EvaluationContext): Any {
    val lhs = evaluate(lhsNode, context)
    return if (lhs != null) lhs else (evaluate(rhsNode, context) ?: throw EvaluationError.MissingValue(rhsNode))
}

/**
 * Negates each step of the equality ladder, so 1 != 1.0 is false and type pairs that opEquals
 * rejects also throw here.
 */
private fun opNotEquals(lhs: Any, rhs: Any): Any {
    boolOp<Int>(Int::equals, lhs, rhs)?.let { return !it }
    boolOp<Double>(Double::equals, lhs, rhs)?.let { return !it }
    boolOp<String>(String::equals, lhs, rhs)?.let { return !it }
    nullComparison(Boolean::equals, lhs, rhs)?.let { return !it }
    return !(
        numericComparison(Double::equals, lhs, rhs)
            ?: throw EvaluationError.InvalidOperation(ExpressionOperator.NOT_EQUALS, lhs, rhs)
        )
}

@Suppress("ComplexRedundantLet")
private fun evaluateOr(lhsNode: ExpressionTreeNode, rhsNode: ExpressionTreeNode, context: EvaluationContext): Any {
    val lhs =
        evaluate(lhsNode, context)?.let {
            it as? Boolean ?: throw EvaluationError.InvalidOperation(ExpressionOperator.OR, lhsNode, rhsNode)
        } ?: throw EvaluationError.MissingValue(lhsNode)
    if (lhs) return true
    val rhs =
        evaluate(rhsNode, context)?.let {
            it as? Boolean ?: throw EvaluationError.InvalidOperation(ExpressionOperator.OR, lhsNode, rhsNode)
        } ?: throw EvaluationError.MissingValue(rhsNode)
    return lhs || rhs
}

/**
 * Uses the same type ladder as opAddition without the String step, so 5 - 0.5 is widened to 4.5.
 */
private fun opSubtraction(lhs: Any, rhs: Any): Any {
    op<Int>(Int::minus, lhs, rhs)?.let { return it }
    op<Double>(Double::minus, lhs, rhs)?.let { return it }
    op<Float>(Float::minus, lhs, rhs)?.let { return it }
    return opAsDouble(Double::minus, lhs, rhs)
        ?: throw EvaluationError.InvalidOperation(ExpressionOperator.SUBTRACTION, lhs, rhs)
}

/**
 * Returns null for anything that is not Int, Long, Float or Double, including numeric strings, so
 * callers fall through to their error path. Long values above 2^53 lose precision when widened.
 */
fun asDouble(value: Any): Double? {
    return when (value) {
        is Int -> value.toDouble()
        is Long -> value.toDouble()
        is Float -> value.toDouble()
        is Double -> value
        else -> null
    }
}

/**
 * The distinct JVM name keeps this extension from clashing with the top-level function of the same
 * JVM signature.
 */
@JvmName("asDoubleExtension")
fun Any.asDouble(): Double? = asDouble(this)

/**
 * An existing namespace is returned unchanged. An empty map qualifies, because all() is true on no
 * entries.
 */
fun asNamespace(value: Any): EvaluationNamespace? {
    when (value) {
        is EvaluationNamespace -> {
            return value
        }

        is Map<*, *> -> {
            // A map only qualifies as a namespace when every key is a String.
            if (value.all { it.key is String }) return MapNamespace(value.unsafeCast())
            return null
        }

        else -> {
            return null
        }
    }
}

@JvmName("asNamespaceExtension")
fun Any.asNamespace(): EvaluationNamespace? = asNamespace(this)

/**
 * Reified T makes the as? checks real runtime tests. A null result means either side is not T,
 * which lets the caller try its next type.
 */
private inline fun <reified T> boolOp(operation: (T, T) -> Boolean, lhs: Any, rhs: Any): Boolean? {
    val lhsValue = lhs as? T ?: return null
    val rhsValue = rhs as? T ?: return null
    return operation(lhsValue, rhsValue)
}

/**
 * Same pattern as boolOp, but returns the comparator's Int so the caller applies its own sign
 * test.
 */
private inline fun <reified T> compareOp(operation: (T, T) -> Int, lhs: Any, rhs: Any): Int? {
    val lhsValue = lhs as? T ?: return null
    val rhsValue = rhs as? T ?: return null
    return operation(lhsValue, rhsValue)
}

/**
 * Atoms resolve directly, while operations are routed through opNodeFunc by their operator.
 */
fun evaluate(expression: ExpressionTreeNode, context: EvaluationContext): Any? =
    when (expression) {
        is ExpressionTreeNode.Atom -> evaluate(expression.atom, context)
        is ExpressionTreeNode.Operation -> evaluate(operator = expression.op, node1 = expression.p1, node2 = expression.p2, context = context)
    }

/**
 * Builds the error from the KClass string forms of the expected and actual types, together with
 * the offending expression.
 */
fun <E, A> badType(
    expression: ExpressionTreeNode,
    expected: KClass<*>,
    actual: KClass<*>,
): EvaluationError.BadExpressionType {
    return EvaluationError.BadExpressionType(expression, expected.toString(), actual.toString())
}

/**
 * Reports the runtime class of the actual value, for cases with no expression node at hand.
 */
private inline fun <E, A : Any> badType(
    expected: KClass<*>,
    actual: A,
): EvaluationError.BadType {
    return EvaluationError.BadType(expected.toString(), actual::class.toString())
}

/**
 * NumberAndUnit values pass through context.scaler, and references go on to namespace lookup.
 */
fun evaluate(atom: ExpressionTreeAtom, context: EvaluationContext): Any? {
    return when (atom) {
        is ExpressionTreeAtom.Number -> {
            atom.number
        }
        is ExpressionTreeAtom.String -> {
            atom.string
        }
        is ExpressionTreeAtom.NumberAndUnit -> {
            context.scaler.scale(atom.number, atom.unit)
        }
        is ExpressionTreeAtom.Reference -> {
            evaluate(atom.reference, context)
        }
    }
}

/**
 * If the name is absent, a bare reference yields null, with no error here; the caller's
 * MissingValue check then applies. With a specifier, the result is null when it is optional and
 * MissingReferenceValue otherwise.
 */
fun evaluate(reference: ExpressionTreeReference, context: EvaluationContext): Any? {
    val referenced = context.namespace[reference.name] ?: return reference.specifier?.let {
        if (it.isOptional) null else throw EvaluationError.MissingReferenceValue(reference)
    }
    val specifier = reference.specifier ?: return referenced
    return evaluate(specifier, context, referenced)
}

@Throws(
    EvaluationError.BadExpressionType::class,
    EvaluationError.BadType::class,
    EvaluationError.EmptyName::class,
    EvaluationError.FontNotFound::class,
    EvaluationError.IncompleteValue::class,
    EvaluationError.IndexOutOfBounds::class,
    EvaluationError.MissingSpecifierValue::class,
    EvaluationError.MissingValue::class,
    RunError.BadNumberOfArguments::class,
    RunError.MissingRequiredValue::class,
    RunError.ParameterConversionFailure::class,
    RunError.ReturnValueConversionFailure::class,
)
/**
 * Applies one specifier to value and recurses into the next. For a.b[0], b is looked up in a's
 * namespace and then index 0 is applied to the result. Every variant ends the same way: a null
 * result is returned when the step is optional or last, and throws MissingSpecifierValue
 * otherwise. A non-null result is returned if this is the last step, or passed on.
 */
fun evaluate(
    specifier: ExpressionTreeReferenceSpecifier,
    context: EvaluationContext,
    value: Any,
): Any? {
    return when (specifier) {
        is ExpressionTreeReferenceSpecifier.Name -> {
            // The value must be a namespace or a String-keyed map; anything else throws BadType.
            val namespace =
                asNamespace(value) ?: throw badType<EvaluationNamespace, Any>(EvaluationNamespace::class, value)
            val resolved = namespace[specifier.name]
            val next = specifier.specifier
            if (resolved == null) {
                if (specifier.optional || next == null) null else throw EvaluationError.MissingSpecifierValue(specifier)
            } else if (next == null) {
                resolved
            } else {
                evaluate(next, context, resolved)
            }
        }

        is ExpressionTreeReferenceSpecifier.Call -> {
            val called =
                when (value) {
                    is AnyFunc -> {
                        // An AnyFunc receives already-evaluated arguments, which may include
                        // nulls. A Macro instead gets the raw parameter nodes plus the context and
                        // evaluates them itself.
                        val values = specifier.parameters.map { parameter -> evaluate(parameter, context) }
                        value.run(values)
                    }
                    is Macro -> value.run(specifier.parameters, context)
                    else -> throw EvaluationError.BadType("AnyFunc or Macro", value::class.toString())
                }
            val next = specifier.specifier
            if (called == null) {
                if (specifier.optional || next == null) null else throw EvaluationError.MissingSpecifierValue(specifier)
            } else if (next == null) {
                called
            } else {
                evaluate(next, context, called)
            }
        }

        is ExpressionTreeReferenceSpecifier.Index -> {
            // Accepts any List, since its element type is not checked at runtime, or a wrapper's
            // collection. Nulls inside the list are handled later at the element check.
            val list = (value as? List<Any>) ?: (value as? EvaluationNamespaceCollectionWrapper)?.collection
                        ?: throw EvaluationError.BadType("List<Any>", value::class.toString())
            // A Double index is rounded, so 1.6 selects element 2. A null index throws
            // MissingValue, and any other type throws BadType.
            val index =
                evaluate(specifier.value, context)?.let {
                    when (it) {
                        is Int -> it
                        is Double -> it.roundToInt()
                        else -> throw badType<Int, Any>(Int::class, it)
                    }
                } ?: throw EvaluationError.MissingValue(specifier.value)
            // Both negative and too-large indexes throw IndexOutOfBounds; for example, index 3 on
            // a three-element list is rejected.
            if (index < 0 || list.size <= index) throw EvaluationError.IndexOutOfBounds(list, index)
            val element = list[index]
            val next = specifier.specifier
            if (element == null) {
                if (specifier.optional || next == null) null else throw EvaluationError.MissingSpecifierValue(specifier)
            } else if (next == null) {
                element
            } else {
                evaluate(next, context, element)
            }
        }
    }
}

/**
 * Builds the operator's evaluator on every call and applies it immediately.
 */
fun evaluate(
    operator: ExpressionOperator,
    node1: ExpressionTreeNode,
    node2: ExpressionTreeNode,
    context: EvaluationContext,
): Any? = opNodeFunc(operator)(node1, node2, context)

/**
 * A null result throws MissingValue. A non-Boolean throws BadExpressionType naming Boolean and the
 * actual class.
 */
fun evaluateConditional(conditional: ExpressionTreeNode, context: EvaluationContext): Boolean {
    val value = evaluate(conditional, context) ?: throw EvaluationError.MissingValue(conditional)
    return value as? Boolean ?: throw badType<Boolean, Any>(conditional, Boolean::class, value::class)
}

/**
 * Accepts only the types asDouble widens; a numeric String such as "1.0" still throws BadType.
 */
fun forceAsDouble(value: Any): Double {
    return asDouble(value) ?: throw EvaluationError.BadType("Double or Int", value::class.toString())
}

@JvmName("forceAsDoubleExtension")
fun Any.forceAsDouble(): Double = forceAsDouble(this)

@JvmName("evaluateExtension")
fun ExpressionTreeNode.evaluate(context: EvaluationContext): Any? = evaluate(this, context)

/**
 * Same as evaluate, except that a null result becomes MissingValue for the expression.
 */
fun requireEvaluate(expression: ExpressionTreeNode, context: EvaluationContext): Any {
    return evaluate(expression, context) ?: throw EvaluationError.MissingValue(expression)
}

/**
 * Same pattern as boolOp, but the result has the operand type T, so Int operands give an Int.
 */
private inline fun <reified T> op(operation: (T, T) -> T, lhs: Any, rhs: Any): T? {
    val lhsValue = lhs as? T ?: return null
    val rhsValue = rhs as? T ?: return null
    return operation(lhsValue, rhsValue)
}

// Evaluates both operands, each of which must produce a value, and applies the operation to them.
private fun normalEvaluator(operation: (Any, Any) -> Any): (ExpressionTreeNode, ExpressionTreeNode, EvaluationContext) -> Any? =
    { lhsNode, rhsNode, evaluationContext ->
        val lhs = evaluate(lhsNode, evaluationContext) ?: throw EvaluationError.MissingValue(lhsNode)
        val rhs = evaluate(rhsNode, evaluationContext) ?: throw EvaluationError.MissingValue(rhsNode)
        operation(lhs, rhs)
    }

/**
 * Only when both sides widen to Double is the operation applied; otherwise it returns null so the
 * caller throws.
 */
private fun numericComparison(
    operation: (Double, Double) -> Boolean,
    a: Any,
    b: Any,
): Boolean? {
    asDouble(a)?.let { aDouble ->
        return asDouble(b)?.let { bDouble -> operation(aDouble, bDouble) }
    }
    return null
}

// Only decides when at least one side is null; otherwise returns null.
private fun nullComparison(
    operation: (Boolean, Boolean) -> Boolean,
    a: Any?,
    b: Any?,
): Boolean? {
    if (a != null && b != null) return null
    // The operation receives null-ness flags, so with Boolean::equals two nulls compare equal and
    // exactly one null does not.
    return operation(a == null, b == null)
}

/**
 * Always yields a Double, even for two Longs: 2L + 3L matches no same-type step and becomes 5.0.
 */
private fun opAsDouble(
    operation: (Double, Double) -> Double,
    a: Any,
    b: Any,
): Double? {
    asDouble(a)?.let { aDouble ->
        asDouble(b)?.let { bDouble -> return operation(aDouble, bDouble) }
    }
    return null
}

/**
 * The when has no else branch, so adding an operator to the enum requires a branch here. The
 * logical operators are mapped directly rather than through normalEvaluator so that they control
 * when their operands are evaluated.
 */
private fun opNodeFunc(op: ExpressionOperator): (ExpressionTreeNode, ExpressionTreeNode, EvaluationContext) -> Any? {
    return when (op) {
        ExpressionOperator.ADDITION -> normalEvaluator(operation = ::opAddition)
        ExpressionOperator.SUBTRACTION -> normalEvaluator(operation = ::opSubtraction)
        ExpressionOperator.MULTIPLICATION -> normalEvaluator(operation = ::opMultiplication)
        ExpressionOperator.DIVISION -> normalEvaluator(operation = ::opDivision)
        ExpressionOperator.NOT_EQUALS -> normalEvaluator(operation = ::opNotEquals)
        ExpressionOperator.EQUALS -> normalEvaluator(operation = ::opEquals)
        ExpressionOperator.LT -> normalEvaluator(operation = ::opLT)
        ExpressionOperator.LTE -> normalEvaluator(operation = ::opLTE)
        ExpressionOperator.GT -> normalEvaluator(operation = ::opGT)
        ExpressionOperator.GTE -> normalEvaluator(operation = ::opGTE)
        ExpressionOperator.AND -> ::evaluateAnd
        ExpressionOperator.OR -> ::evaluateOr
        ExpressionOperator.NIL_COALESCE -> ::evaluateNilCoalesce
    }
}
