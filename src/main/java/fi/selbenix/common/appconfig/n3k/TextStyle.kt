/*
 * Sealed wrapper whose one case holds a TextStyleValue directly.
 */
package fi.selbenix.common.appconfig.n3k

sealed class TextStyle {
    data class Value(val value: TextStyleValue) : TextStyle()
}
