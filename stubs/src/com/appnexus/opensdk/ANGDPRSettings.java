// Stand-in for the AppNexus (Xandr) mobile SDK, which is not served: keeps the GDPR consent in the
// app's default shared preferences under the IAB TCF keys.
package com.appnexus.opensdk;

import android.content.Context;
import android.preference.PreferenceManager;

public final class ANGDPRSettings {
    private ANGDPRSettings() {
    }

    @SuppressWarnings("deprecation")
    public static void setConsentRequired(Context context, boolean required) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("IABConsent_SubjectToGDPR", required ? "1" : "0").apply();
    }

    @SuppressWarnings("deprecation")
    public static void setConsentString(Context context, String consentString) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("IABConsent_ConsentString", consentString).apply();
    }
}
