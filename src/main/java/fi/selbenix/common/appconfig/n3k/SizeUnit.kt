package fi.selbenix.common.appconfig.n3k

import com.google.gson.annotations.SerializedName

/**
 * PT is the layout's own unit, PX is a physical pixel and SP follows the text scale.
 */
enum class SizeUnit {
    @SerializedName("pt")
    PT,

    @SerializedName("px")
    PX,

    @SerializedName("sp")
    SP,
}
