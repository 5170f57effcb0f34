package fi.selbenix.editions

/**
 * Provides the available Editions products.
 */
interface EditionProductsProvider {
    /**
     * The callback receives one EditionsProduct per call, not a list.
     */
    fun products(callback: (EditionsProduct) -> Unit)
}
