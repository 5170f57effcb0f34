package fi.selbenix.common.appconfig.n3k

/**
 * A font family of the asset pack: each source is one font file for a style and weight.
 */
data class FontFamily(
    val familyName: String = "",
    val sources: List<Source> = emptyList(),
) {
    data class Source(
        val file: String = "",
        val style: FontStyle = FontStyle.NORMAL,
        val weight: Int = 400,
    )
}
