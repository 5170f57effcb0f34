/*
 * Three horizontal positions, left, center and right, with no data.
 */
package fi.selbenix.common.appconfig.n3k

enum class TextSide {
    LEFT,
    CENTER,
    RIGHT,
}
