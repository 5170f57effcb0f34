package fi.selbenix.maggio.library.privacypolicy

import android.content.Context
import fi.selbenix.common.Log
import fi.selbenix.common.privacypolicy.CmpPresentationHelper
import fi.selbenix.common.privacypolicy.ExternalCmp
import fi.selbenix.maggio.library.Dependencies
import fi.selbenix.sourcepoint.SourcepointCmp

/**
 * The external consent management platform named by the appconfig, or null when the provider is
 * unknown or absent, or its configuration is invalid.
 */
fun externalCmp(
    provider: String?,
    providerConfigJson: String?,
    context: Context,
    presentationHelper: CmpPresentationHelper,
): ExternalCmp? {
    if (providerConfigJson == null) return null
    return when (provider) {
        "sourcepoint" -> if (Dependencies.hasSourcepoint) {
            try {
                SourcepointCmp(providerConfigJson, context, presentationHelper)
            } catch (e: Exception) {
                Log.error(e)
                null
            }
        } else {
            null
        }
        else -> {
            Log.warn("Unknown CMP provider: $provider")
            null
        }
    }
}
