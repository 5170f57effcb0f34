/*
 * Gson-mapped prompt that keeps its title and button text private, exposing them only bundled
 * together as a consent UI config.
 */
package fi.selbenix.maggio.library.model

import com.google.gson.annotations.SerializedName

data class PrivacyPolicyPrompt(
	@SerializedName("title")
	private val title: String,
	@SerializedName("change_button_title")
	private val changeButtonTitle: String,
	@SerializedName("file_name")
	val fileName: String,
	@SerializedName("version")
	val version: Int,
) {
	val consentUIConfig: PrivacyPolicyChangeConsentUIConfig
		get() = PrivacyPolicyChangeConsentUIConfig(title, changeButtonTitle)
}
