package fi.selbenix.common.appconfig.n3k

import com.google.gson.annotations.SerializedName

/**
 * A rectangle filled with color, or with gradient when it is set.
 */
data class RectangleNode(
    val color: ExpressionTreeNode? = null,
    val gradient: Gradient? = null,
) {
    data class Gradient(
        val type: Type = Type.AXIAL,
        val startPoint: GradientPoint = GradientPoint(0.0, 0.0),
        val endPoint: GradientPoint = GradientPoint(0.0, 1.0),
        val colors: List<ExpressionTreeNode> = emptyList(),
        val locations: List<Double>? = null,
    )

    enum class Type {
        @SerializedName("axial")
        AXIAL,
    }
}
