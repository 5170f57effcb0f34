/*
 * Settings the host gives the reader: on or off, crossword options, and whether ads load
 * dynamically.
 */
package fi.selbenix.editions.reader.editions

data class CrosswordsConfig(val enabled: Boolean, val interactiveRemindersLimit: Int?)

data class EditionsReaderConfiguration(
    val enableEditionsReader: Boolean,
    val crosswordsConfig: CrosswordsConfig,
    val useDynamicAds: Boolean,
)
