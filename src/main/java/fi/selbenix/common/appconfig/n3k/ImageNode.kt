package fi.selbenix.common.appconfig.n3k

import com.google.gson.annotations.SerializedName
import fi.selbenix.common.ui.ScaledImageUrlProvider

/**
 * url evaluates to a URL string or an image; when it gives nothing, placeholder is shown instead
 * (an image or a URL string). Without a height the size comes from aspectRatio (width / height),
 * then from the image metadata, else the image is square.
 */
data class ImageNode(
    val url: ExpressionTreeNode? = null,
    val placeholder: ExpressionTreeNode? = null,
    val metadata: ExpressionTreeNode? = null,
    val aspectRatio: ExpressionTreeNode? = null,
    val mode: Mode = Mode.FILL,
    val crop: Crop = Crop.NONE,
) {
    enum class Mode {
        @SerializedName("fit")
        FIT,

        @SerializedName("fill")
        FILL;

        val scaledImageMode: ScaledImageUrlProvider.ScaledImageMode
            get() = when (this) {
                FIT -> ScaledImageUrlProvider.ScaledImageMode.FIT
                FILL -> ScaledImageUrlProvider.ScaledImageMode.CROP
            }
    }

    enum class Crop {
        @SerializedName("none")
        NONE,

        @SerializedName("circle")
        CIRCLE,
    }
}
