/*
 * Converts sizes by unit: PT stays as given, PX is divided by screenScale, and SP is multiplied by
 * textScale. dpToPixels and scaleTextSizeToPixels instead multiply by screenScale.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.SizeUnit

data class ValueScaler(
    val screenScale: Double,
    val textScale: Double
) {
    fun scale(valueUnit: ValueUnit): Double =
            scale(valueUnit.value, valueUnit.unit)

    fun scale(value: Double, unit: SizeUnit): Double =
            when (unit) {
                SizeUnit.PT ->
                    value
                // With screenScale 2.0, 30 px becomes 15.0, while dpToPixels turns 15.0 into 30.0.
                SizeUnit.PX ->
                    scalePixels(value)
                SizeUnit.SP ->
                    scaleSP(value)
            }

    fun dpToPixels(value: Double): Double =
            value * screenScale

    fun scalePixels(value: Double): Double =
            value / screenScale

    fun scaleSP(value: Double): Double =
            value * textScale

    fun scaleTextSizeToPixels(value: Double): Double =
            value * screenScale
}
