package fi.selbenix.maggio.library.news.styles

/**
 * The feed's "list_layout_style" values the list layout treats specially.
 */
enum class NewsListCellLayoutStyle(val value: String) {
    DEFAULT("default"),
    CAROUSEL_CARD("carousel_card"),
    SMALL_GROUP_ITEM("small_group_item"),
    AD("ad");

    companion object {
        fun fromValue(value: String?): NewsListCellLayoutStyle? = entries.firstOrNull { it.value == value }
    }
}
