/*
 * Holds an RGBA color from the JSON keys r, g, b and a; asColorInt narrows each to float for
 * Android's float Color.argb, whose components run from 0 to 1.
 */
package fi.selbenix.common.appconfig.n3k

import com.google.gson.annotations.SerializedName

data class Color(
    @SerializedName("r")
    val red: Double,

    @SerializedName("g")
    val green: Double,

    @SerializedName("b")
    val blue: Double,

    @SerializedName("a")
    val alpha: Double,
) {
    /**
     * Returns a [android.graphics.Color] integer presentation of the [Color]
     */
    val asColorInt: Int
        get() = android.graphics.Color.argb(
            alpha.toFloat(),
            red.toFloat(),
            green.toFloat(),
            blue.toFloat(),
        )
}
