/*
 * String key-value store contract: set, read, remove and list ids.
 */
package fi.selbenix.maggio.library.news

internal interface SharedStateAccess {
    fun setString(id: String, value: String)

    fun getString(id: String): String?

    fun removeValue(id: String)

    fun keys(): Array<String>
}
