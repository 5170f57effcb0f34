/*
 * Chooses the consent implementation: the preferences-backed PrivacyPolicyConsent when a privacy
 * policy configuration is given, otherwise an external CMP. The built-in option wins when both
 * configurations are present. Returns null when neither is given, when the prompt version is
 * missing, or when externalCmp yields nothing.
 */
package fi.selbenix.maggio.library.model

import android.content.Context
import android.content.SharedPreferences
import fi.selbenix.common.privacypolicy.CmpPresentationHelperHolder
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentInterface
import fi.selbenix.maggio.library.privacypolicy.externalCmp
import fi.selbenix.maggio.library.ui.PrivacyPolicyPresenterFactory

fun createPrivacyPolicyConsent(
	privacyPolicyConfiguration: PrivacyPolicyConfiguration?,
	externalCmpConfig: CmpConfig?,
	context: Context,
	sharedPreferences: SharedPreferences,
): PrivacyPolicyConsentInterface? {
	var privacyPolicyConsent: PrivacyPolicyConsentInterface? = null
	if (privacyPolicyConfiguration != null) {
		val privacyPolicyVersion =
			privacyPolicyConfiguration.privacyPolicyPrompt?.version ?: return null
		privacyPolicyConsent = PrivacyPolicyConsent(
			sharedPreferences,
			privacyPolicyVersion,
			privacyPolicyConfiguration.acceptedKeysByDefault ?: emptyList(),
			privacyPolicyConfiguration.skipConsentModalOnLaunch ?: false,
		)
	} else if (externalCmpConfig != null) {
		// create CMP
		val cmp = externalCmp(
			externalCmpConfig.provider,
			externalCmpConfig.providerConfigJson,
			context,
			CmpPresentationHelperHolder,
		) ?: return null

		privacyPolicyConsent = cmp

		// As a side effect, the CMP also becomes the global privacy policy presenter.
		PrivacyPolicyPresenterFactory.privacyPolicyPresenter = cmp
	}
	return privacyPolicyConsent
}
