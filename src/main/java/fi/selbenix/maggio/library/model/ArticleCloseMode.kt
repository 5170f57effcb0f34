package fi.selbenix.maggio.library.model

/**
 * How an article view is closed: a close button, or a back button titled with the section name.
 */
enum class ArticleCloseMode(val value: String) {
    CLOSE_BUTTON("close_button"),
    SECTION_NAME("section_name"),
}
