package fi.selbenix.maggio.library.bookmarks

import com.google.gson.annotations.SerializedName

/**
 * A page bookmark of an e-edition, as the bookmarks endpoint lists it in {"bookmarks": [...]}.
 * Two bookmarks are the same when they mark the same page of the same issue, so a pending edit
 * made without description and id matches the loaded bookmark.
 */
class Bookmark(
    @SerializedName("page_number") val pageNumber: Int,
    @SerializedName("description") val description: String,
    @SerializedName("issue_uuid") val issueUuid: String,
    @SerializedName("id") val id: String?,
) {
    override fun equals(other: Any?) = other is Bookmark && other.pageNumber == pageNumber && other.issueUuid == issueUuid

    override fun hashCode() = 31 * pageNumber + issueUuid.hashCode()
}
