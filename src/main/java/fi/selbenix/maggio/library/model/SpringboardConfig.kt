package fi.selbenix.maggio.library.model

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import fi.selbenix.maggio.library.ui.config.SpringboardEditorialProductsConfig
import kotlinx.parcelize.Parcelize

/**
 * A springboard tab: the latest edition of each product tag, and optional editorial products.
 */
@Parcelize
data class SpringboardConfig(
    @SerializedName("product_tags") val productTags: Array<String>,
    @SerializedName("editorial_products") val editorialProductsConfig: SpringboardEditorialProductsConfig?,
    @SerializedName("issue_title") private val issueTitleRaw: String?,
) : Parcelable {
    val issueTitle: IssueTitle
        get() = IssueTitle.entries.firstOrNull { it.value == issueTitleRaw } ?: IssueTitle.PRODUCT

    enum class IssueTitle(val value: String) { PRODUCT("product"), TITLE("title"), NONE("none") }
}
