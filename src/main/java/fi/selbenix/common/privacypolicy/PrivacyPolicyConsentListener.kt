/*
 * Receives the full consent state at once: both strings and every accepted key.
 */
package fi.selbenix.common.privacypolicy

interface PrivacyPolicyConsentListener {
    fun onPrivacyPolicyChanged(iabString: String, usString: String, acceptedKeys: List<String>)
}
