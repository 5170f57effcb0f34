/*
 * Stores privacy consent choices in SharedPreferences under keys suffixed with the policy version,
 * so a new version starts with no recorded choice. Until all three versioned strings are saved,
 * consent answers fall back to the configured default accepted keys; after that, they come from
 * the saved comma-separated list. setConsentData writes the three values in one edit and then
 * notifies weakly held listeners, which read the just-saved values back.
 */
package fi.selbenix.maggio.library.model

import android.content.SharedPreferences
import androidx.core.content.edit
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentInterface
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentListener
import java.lang.ref.WeakReference

class PrivacyPolicyConsent(
	private val sharedPreferences: SharedPreferences,
	private val privacyPolicyVersion: Int,
	private val acceptedKeysByDefault: List<String>,
	private val skipConsentModalOnLaunch: Boolean,
) : PrivacyPolicyConsentInterface {

	/**
	 * Listeners are held weakly so registering does not keep them alive; cleared references are
	 * skipped when notifying but are never removed from the list.
	 */
	private var listeners = mutableListOf<WeakReference<PrivacyPolicyConsentListener>>()

	/**
	 * A choice counts as recorded only when all three versioned strings exist; an empty string
	 * still counts as present.
	 */
	private val consentChoiceReceived: Boolean
		get() = (
			sharedPreferences.getString(versionedKey(USSTRING_KEY), null) != null &&
				sharedPreferences.getString(versionedKey(IABSTRING_KEY), null) != null &&
				sharedPreferences.getString(versionedKey(ACCEPTED_KEYS_KEY), null) != null
			)

	/**
	 * For example, version 3 turns "MaggioPrivacyPolicyConsent-Keys" into
	 * "MaggioPrivacyPolicyConsent-Keys-3".
	 */
	private fun versionedKey(key: String) = "$key-$privacyPolicyVersion"

	private val userMadeAChoice: Boolean
		get() = consentChoiceReceived

	private fun hasConsent(): Boolean {
		if (userMadeAChoice) {
			val acceptedKeys = sharedPreferences.getString(versionedKey(ACCEPTED_KEYS_KEY), null)
			// An empty saved list means the user accepted nothing, so there is no consent.
			if (acceptedKeys.isNullOrBlank()) return false
			// Splitting a non-blank string always yields at least one element, so any non-blank
			// saved list grants consent.
			return  acceptedKeys.split(",").any()
		}

		return acceptedKeysByDefault.any()
	}

	/**
	 * The modal is needed only when skipping is off and no choice is saved for this version.
	 */
	private fun needsConsentChoice(): Boolean = !(skipConsentModalOnLaunch || consentChoiceReceived)

	fun getNeedsConsentChoice(): Boolean {
		return needsConsentChoice()
	}

	private fun notifyListeners() {
		for (listenerRef in listeners) {
			listenerRef.get()?.onPrivacyPolicyChanged(getIabString(), getUsString(), getAcceptedKeys())
		}
	}

	override fun addListener(listener: PrivacyPolicyConsentListener) {
		for (ref in listeners) {
			// The identity check keeps the same listener from being registered twice.
			if (ref.get() === listener) return
		}
		listeners.add(WeakReference(listener))
	}

	override fun getIabString(): String = sharedPreferences.getString(versionedKey(IABSTRING_KEY), null) ?: ""

	override fun getUsString(): String = sharedPreferences.getString(versionedKey(USSTRING_KEY), null) ?: ""

	override fun getAcceptedKeys(): List<String> {
		val acceptedKeys = sharedPreferences.getString(versionedKey(ACCEPTED_KEYS_KEY), null)
		// Splitting "" would give [""], so an empty saved string is mapped to an empty list
		// instead; "a,b" splits into [a, b].
		if (acceptedKeys?.length == 0) {
			return listOf()
		}
		return acceptedKeys?.split(",") ?: if (userMadeAChoice) (
			if (hasConsent()) listOf(richieConsentKey) else listOf()
			) else acceptedKeysByDefault
	}

	/**
	 * Returns the raw saved string if there is one; otherwise "richie" when the default keys are
	 * non-empty, else "".
	 */
	override fun getAnalyticsPrivacyPolicyConsentString(): String {
		return sharedPreferences.getString(versionedKey(ACCEPTED_KEYS_KEY), null)
			?: if (hasConsent()) richieConsentKey else ""
	}

	override fun hasPrivacyConsentForKey(key: String): Boolean {
		if (userMadeAChoice) {
			// Once a choice is saved, "richie" is granted for any non-blank saved list, even one
			// that does not contain it.
			if (key == richieConsentKey) {
				return hasConsent()
			}
			return sharedPreferences.getString(versionedKey(ACCEPTED_KEYS_KEY), null)?.split(",")?.contains(key)
				?: false
		}
		return acceptedKeysByDefault.contains(key)
	}

	fun setConsentData(iabString: String, usString: String, acceptedKeys: List<String>) {
		val acceptedKeysCommaSeparated = acceptedKeys.joinToString(",")
		sharedPreferences.edit {
			putString(versionedKey(IABSTRING_KEY),iabString)
			putString(versionedKey(USSTRING_KEY),usString)
			putString(versionedKey(ACCEPTED_KEYS_KEY),acceptedKeysCommaSeparated)
		}
		// Listeners are notified after the edit so that their getters see the new values.
		notifyListeners()
	}

	companion object {
		private const val IABSTRING_KEY  = "MaggioPrivacyPolicyConsent-Iab"
		private const val USSTRING_KEY = "MaggioPrivacyPolicyConsent-Us"
		private const val ACCEPTED_KEYS_KEY = "MaggioPrivacyPolicyConsent-Keys"
		private const val richieConsentKey = "richie"
	}
}
