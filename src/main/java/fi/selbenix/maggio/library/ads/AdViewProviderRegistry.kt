/*
 * Keeps ad view providers by id in registration order and pushes shared state to each of them: the
 * Context and the consent strings. Ad views are created by looking up the provider id and
 * delegating to that provider. An unknown id yields null.
 */
package fi.selbenix.maggio.library.ads

import android.content.Context
import fi.selbenix.common.AdViewContainer
import fi.selbenix.common.AdViewProvider
import fi.selbenix.common.Log
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentListener

class AdViewProviderRegistry : PrivacyPolicyConsentListener {
    private var context: Context? = null
    private val registeredAdProviders = LinkedHashMap<String, AdViewProvider>()

    /**
     * The first provider registered for an id wins; later ones for that id are logged and ignored.
     */
    fun registerAdProvider(id: String, provider: AdViewProvider) {
        if (registeredAdProviders.containsKey(id)) {
            Log.warn("Ad provider already registered: $id")

            return
        }

        registeredAdProviders[id] = provider
    }

    /**
     * A non-null new context always replaces the held one. A null clears it only when the caller's
     * current context is the held one, so a caller holding a different context cannot clear
     * another's.
     */
    fun updateContext(currentContext: Context, newContext: Context?) {
        if (currentContext != context && newContext == null) return

        context = newContext
        registeredAdProviders.forEach { it.value.context = context }
    }

    fun createAdView(adProvider: String, adData: String, availableWidth: Int, availableHeight: Int): AdViewContainer? {
        val adViewProvider = registeredAdProviders[adProvider]

        return adViewProvider?.createAdView(adData, availableWidth, availableHeight)
    }

    /**
     * Only providers already registered receive the strings. acceptedKeys is not passed on.
     */
    override fun onPrivacyPolicyChanged(iabString: String, usString: String, acceptedKeys: List<String>) {
        registeredAdProviders.forEach {
            it.value.iabConsentString = iabString
            it.value.usPrivacyConsentString = usString
        }
    }
}
