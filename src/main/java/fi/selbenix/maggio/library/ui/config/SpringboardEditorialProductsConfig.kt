package fi.selbenix.maggio.library.ui.config

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import fi.selbenix.common.appconfig.ColorGroup
import kotlinx.parcelize.Parcelize

/**
 * The editorial products row of a springboard: a title and the product tags it shows.
 */
@Parcelize
data class SpringboardEditorialProductsConfig(
    @SerializedName("title") val title: String?,
    @SerializedName("title_color") val titleColor: ColorGroup?,
    @SerializedName("products") val products: List<String>,
) : Parcelable
