/*
 * Lists development settings entries, each either a Text or a Button, and each carrying display
 * text and a script string.
 */
package fi.selbenix.maggio.library.model

data class SettingsDevelopmentScreenConfig(
	val items: List<Item>,
) {

	sealed interface Item {

		val text: String
		val script: String

		data class Text(
			override val text: String,
			override val script: String,
		) : Item

		data class Button(
			override val text: String,
			override val script: String,
		) : Item
	}
}
