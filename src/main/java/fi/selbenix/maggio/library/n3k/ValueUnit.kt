/*
 * Pairs a size with its SizeUnit so that ValueScaler.scale can choose the conversion.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.SizeUnit

data class ValueUnit(
    val value: Double,
    val unit: SizeUnit
)
