package fi.selbenix.editions

/**
 * Provides the available Editions products.
 */
interface EditionProductsProvider {
    /**
     * The callback receives the list of all products.
     */
    fun products(callback: (List<EditionsProduct>) -> Unit)
}
