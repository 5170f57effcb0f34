package fi.selbenix.maggio.library.model

import com.google.gson.annotations.SerializedName

/**
 * A group of tabs shown as one bottom tab. An EDITABLE_FEED group is the local news section whose
 * feeds the user picks, merged by the asset pack script feedMergeFunctionAsset.
 */
data class TabGroupConfig(
    @SerializedName("name") val name: String,
    @SerializedName("type") private val typeRaw: String?,
    @SerializedName("tab_ids") val tabIds: List<String>?,
    @SerializedName("feed_merge_function_asset") val feedMergeFunctionAsset: String?,
    @SerializedName("feed_merge_function_feed_identifier") val feedMergeFunctionFeedIdentifier: String?,
    @SerializedName("search_feed_id") val searchFeedId: String?,
    @SerializedName("title") val title: String?,
    @SerializedName("icon") val icon: String?,
) {
    enum class Type(val value: String) { TABS("tabs"), EDITABLE_FEED("editable_feed") }

    val type: Type
        get() = Type.entries.firstOrNull { it.value == typeRaw } ?: Type.TABS

    fun hasTabId(id: String?): Boolean = tabIds?.contains(id) == true
}

/** The group id used when a screen is not part of a configured tab group. */
fun groupIdOrDefault(groupId: String?): String = groupId ?: "_richie_library_"
