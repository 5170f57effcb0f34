/*
 * Binary operators of layout expressions, each tied to its JSON symbol; fromSymbol gives null for
 * a symbol that no entry has.
 */
package fi.selbenix.common.appconfig.n3k

/**
 * Written in JSON by its symbol.
 */
enum class ExpressionOperator(val symbol: String) {
    ADDITION("+"),
    SUBTRACTION("-"),
    MULTIPLICATION("*"),
    DIVISION("/"),
    EQUALS("=="),
    NOT_EQUALS("!="),
    LT("<"),
    LTE("<="),
    GT(">"),
    GTE(">="),
    AND("&&"),
    OR("||"),
    NIL_COALESCE("??");

    companion object {
        fun fromSymbol(symbol: String): ExpressionOperator? = entries.firstOrNull { it.symbol == symbol }
    }
}
