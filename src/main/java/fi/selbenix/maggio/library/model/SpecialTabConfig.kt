/*
 * Tab settings with an optional title; pinning defaults to 2 when it is omitted.
 */
package fi.selbenix.maggio.library.model

data class SpecialTabConfig(
	val title: String?,
	val pinning: Int = 2,
)
