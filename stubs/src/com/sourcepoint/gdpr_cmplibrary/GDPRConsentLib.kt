// Stand-in for Sourcepoint's GDPR CMP library, which is not served; there is no consent service.
// The consent stored on the device is used as it is. Without one, run() shows a consent view whose
// only choice is to reject all categories; showPm() shows a view to keep or reject the stored
// consent. The chosen consent is stored and passed to onConsentReady.
package com.sourcepoint.gdpr_cmplibrary

import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

class GDPRConsentLib(private val builder: ConsentLibBuilder) {
    val pmId: String get() = builder.pmId

    val userConsent: GDPRUserConsent
        get() = GDPRUserConsent.load(builder.context) ?: GDPRUserConsent(emptyList(), "")

    fun run() {
        val stored = GDPRUserConsent.load(builder.context)
        if (stored != null) {
            builder.onConsentReady(stored)
        } else {
            showConsentView(keepStored = false)
        }
    }

    @Suppress("UNUSED_PARAMETER")
    fun showPm(pmId: String?, authId: String?) {
        showConsentView(keepStored = true)
    }

    private fun showConsentView(keepStored: Boolean) {
        val context = builder.context
        val view = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        fun choose(consent: GDPRUserConsent) {
            consent.save(context)
            builder.onConsentUIFinished(view)
            builder.onConsentReady(consent)
        }
        view.addView(TextView(context).apply { text = builder.propertyName })
        if (keepStored) {
            view.addView(Button(context).apply {
                text = "Keep"
                setOnClickListener { choose(userConsent) }
            })
        }
        view.addView(Button(context).apply {
            text = "Reject all"
            setOnClickListener { choose(GDPRUserConsent(emptyList(), "${builder.accountId}.${builder.propertyId}.")) }
        })
        builder.onConsentUIReady(view)
    }
}
