/*
 * A logging sink that accepts any number of values of any type.
 */
package fi.selbenix.maggio.library.news

interface Console {
    fun log(vararg arguments: Any)
}
