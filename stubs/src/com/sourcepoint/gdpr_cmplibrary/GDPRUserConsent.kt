// Stand-in for Sourcepoint's GDPR CMP library, which is not served: the user's consent, kept in
// the app's default shared preferences (accepted category ids and a consent string).
package com.sourcepoint.gdpr_cmplibrary

import android.content.Context
import android.preference.PreferenceManager

class GDPRUserConsent(val acceptedCategories: List<String>, val consentString: String) {
    @Suppress("DEPRECATION")
    internal fun save(context: Context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putString(CATEGORIES_KEY, acceptedCategories.joinToString(","))
            .putString(CONSENT_STRING_KEY, consentString)
            .apply()
    }

    companion object {
        const val CATEGORIES_KEY = "sp.gdpr.acceptedCategories"
        const val CONSENT_STRING_KEY = "sp.gdpr.consentString"

        @Suppress("DEPRECATION")
        internal fun load(context: Context): GDPRUserConsent? {
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)
            val consentString = preferences.getString(CONSENT_STRING_KEY, null) ?: return null
            val categories = preferences.getString(CATEGORIES_KEY, "").orEmpty().split(",").filter { it.isNotEmpty() }
            return GDPRUserConsent(categories, consentString)
        }
    }
}
