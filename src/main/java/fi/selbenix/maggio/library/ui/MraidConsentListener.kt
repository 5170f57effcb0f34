package fi.selbenix.maggio.library.ui

import fi.selbenix.ads.MraidWebViewWrapper
import fi.selbenix.common.Log
import fi.selbenix.maggio.library.model.PrivacyPolicyConsent
import org.json.JSONObject

/**
 * Stores the consent the privacy policy page sends ({"iab_string", "us_string", "accepted_keys"})
 * and closes the page when it asks to.
 */
class MraidConsentListener(
    private val config: PrivacyPolicyConsent?,
    private val onClose: () -> Unit,
) : MraidWebViewWrapper.Listener {
    override fun onSetConsent(consentJson: String) {
        try {
            val json = JSONObject(consentJson)
            val keys = json.optJSONArray("accepted_keys")
            config?.setConsentData(
                json.optString("iab_string"),
                json.optString("us_string"),
                List(keys?.length() ?: 0) { keys!!.getString(it) },
            )
        } catch (e: Exception) {
            Log.error("Invalid consent from the privacy policy page", e)
        }
    }

    override fun onClose() = onClose.invoke()
}
