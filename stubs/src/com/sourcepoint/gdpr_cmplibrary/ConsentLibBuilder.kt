// Stand-in for Sourcepoint's GDPR CMP library, which is not served: the settings and callbacks of
// one consent library run.
package com.sourcepoint.gdpr_cmplibrary

import android.content.Context
import android.view.View

class ConsentLibBuilder(
    val accountId: Int,
    val propertyName: String,
    val propertyId: Int,
    val pmId: String,
    val context: Context,
) {
    var stagingCampaign: Boolean = false
    var shouldCleanConsentOnError: Boolean = true
    var onConsentUIReady: (View) -> Unit = {}
    var onConsentUIFinished: (View) -> Unit = {}
    var onConsentReady: (GDPRUserConsent) -> Unit = {}
    var onError: (Exception) -> Unit = {}
}
