/*
 * Holds the single colour group the reader tints page spreads with.
 */
package fi.selbenix.maggio.library.ui.config.colors

import fi.selbenix.common.appconfig.ColorGroup

data class ReaderColorConfiguration(val spreadTintColor: ColorGroup)
