/*
 * Three visibility states, with Invisible and NotShown kept distinct.
 */
package fi.selbenix.editions.reader.editions.compose

internal enum class Visibility {
    Visible,
    Invisible,
    NotShown,
}
