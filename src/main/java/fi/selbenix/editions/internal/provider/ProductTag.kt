package fi.selbenix.editions.internal.provider

/**
 * A product tag as the host uses it: "org/product", or a bare tag when product and organisation
 * share the tag (as CatalogDatabase.products() writes them).
 */
internal data class ProductTag(val product: String, val organization: String) {
    companion object {
        fun from(tag: String): ProductTag? {
            val parts = tag.split("/")
            return when {
                parts.size == 1 && tag.isNotEmpty() -> ProductTag(tag, tag)
                parts.size == 2 && parts.none { it.isEmpty() } -> ProductTag(parts[1], parts[0])
                else -> null
            }
        }
    }
}
