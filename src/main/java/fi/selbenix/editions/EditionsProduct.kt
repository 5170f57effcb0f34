package fi.selbenix.editions

/**
 * Wrapper class for Editions products.
 */
data class EditionsProduct(val tag: String, val displayName: String)
