/*
 * Builds the registry of banner ad view providers and gives it the current privacy consent. A
 * "richie" provider is registered first when the ad manager yields one. Then each external
 * provider class is instantiated through a constructor taking the ad provider config JSON. The
 * registry then receives the current consent strings and, when a consent source exists, listens to
 * it for later changes. Without a source it gets empty strings and no keys.
 */
package fi.selbenix.maggio.library.ads

import fi.selbenix.common.AdViewProvider
import fi.selbenix.common.Log
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentInterface
import fi.selbenix.maggio.library.Dependencies
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.io.model.AppConfig

fun configureBannerAdProviders(
    appConfig: AppConfig?,
    privacyPolicyConsent: PrivacyPolicyConsentInterface?,
): AdViewProviderRegistry {
    val adProviderConfig = appConfig?.adProviderConfig
    val registry = AdViewProviderRegistry().apply {
        setupBannerAdProviders(adProviderConfig)
        if (privacyPolicyConsent != null) {
            onPrivacyPolicyChanged(
                privacyPolicyConsent.iabString,
                privacyPolicyConsent.usString,
                privacyPolicyConsent.acceptedKeys,
            )
            // The registry keeps the listener, so later consent changes reach every provider
            // registered by now.
            privacyPolicyConsent.addListener(this)
        } else {
            onPrivacyPolicyChanged("", "", emptyList())
        }
    }
    return registry
}

/**
 * "richie" is registered before the external providers, and the registry keeps the first provider
 * for each id. An external provider reporting that id is therefore dropped with a warning.
 */
private fun AdViewProviderRegistry.setupBannerAdProviders(adProviderConfigJson: String?) {
    // Register richie provider
    Provider.adManager.get()?.let {
        registerAdProvider("richie", RichieAdViewProvider(it))
    }

    // Create external ad view providers
    val externalAdViewProviders = createAdProviders(Dependencies.externalAdViewProviders(), adProviderConfigJson)

    // Register all external providers
    externalAdViewProviders.forEach { registerAdProvider(it.id, it) }
}

private fun createAdProviders(
    adViewProviderClasses: Collection<Class<out AdViewProvider>>,
    adProviderConfigJson: String?,
): List<AdViewProvider> {
    return adViewProviderClasses.mapNotNull { adViewProviderClass ->
        try {
            val constructor = adViewProviderClass.getConstructor(String::class.java)
            constructor.newInstance(adProviderConfigJson)
        } catch (e: Exception) {
            Log.error(e)
            null
        }
    }
}
