/*
 * Adapts the Sourcepoint GDPR consent library to the ExternalCmp interface. Each display request
 * builds a fresh GDPRConsentLib from the parsed config. Its callbacks show and remove the consent
 * view through the presentation helper, store the resulting consent, notify weakly held listeners
 * and run any pending completion. The gdprConsentLib field acts as a busy flag: it is set while a
 * run is active and cleared when consent is ready or an error occurs.
 */
package fi.selbenix.sourcepoint

import android.content.Context
import android.text.TextUtils
import com.sourcepoint.gdpr_cmplibrary.ConsentLibBuilder
import com.sourcepoint.gdpr_cmplibrary.GDPRConsentLib
import com.sourcepoint.gdpr_cmplibrary.GDPRUserConsent
import fi.selbenix.common.Log
import fi.selbenix.common.privacypolicy.CmpPresentationHelper
import fi.selbenix.common.privacypolicy.ExternalCmp
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentListener
import java.lang.ref.WeakReference

public class SourcepointCmp(
    jsonConfig: String,
    private val context: Context,
    presentationHelper: CmpPresentationHelper
) : ExternalCmp {

    override val id: String = "sourcepoint"
    private val config: SourcepointCmpConfig = SourcepointCmpConfig(jsonConfig)
    /**
     * Non-null only while a consent run is active; both display methods refuse to start another
     * while it is set.
     */
    private var gdprConsentLib: GDPRConsentLib? = null
    /**
     * Weak references, so registering here does not keep a listener alive; cleared references are
     * skipped on notify but never removed.
     */
    private val listeners: MutableList<WeakReference<PrivacyPolicyConsentListener>> = mutableListOf()
    private var userConsent: GDPRUserConsent
    /**
     * Pending callback from opportuneTimeToDisplayConsentDialog.
     */
    private var completion: (() -> Unit)? = null

    private val presentationHelper: CmpPresentationHelper

    init {
        this.presentationHelper = presentationHelper
        // This instance is built only to read the stored consent and is not kept in
        // gdprConsentLib, so the busy checks still see null afterwards.
        userConsent = gdprConsentLib().userConsent
    }

    /**
     * Clearing after invoking makes later triggers no-ops, so a UI finish followed by consent
     * ready runs the callback only once.
     */
    private fun callCompletion() {
        completion?.invoke()
        completion = null
    }

    private fun gdprConsentLib(): GDPRConsentLib {
        return GDPRConsentLib(
            ConsentLibBuilder(
                config.accountId,
                config.propertyName,
                config.propertyId,
                config.pmId,
                context
            ).apply {
                // Only the exact value "stage" selects the staging campaign; any other value
                // selects the public one.
                stagingCampaign = config.campaignEnv == "stage"
                shouldCleanConsentOnError = false
                onConsentUIReady = { view ->
                    presentationHelper.showView(view)
                }
                onConsentUIFinished = { view ->
                    presentationHelper.removeView(view)
                    callCompletion()
                }
                // Nulling the field here re-enables both display methods for the next request.
                onConsentReady = { consent ->
                    userConsent = consent
                    notifyListeners()
                    gdprConsentLib = null
                    callCompletion()
                }
                // Errors also release the busy flag and complete, so a failed run still ends the
                // caller's wait.
                onError = { exception ->
                    Log.error(exception)
                    gdprConsentLib = null
                    callCompletion()
                }
            }
        )
    }

    private fun notifyListeners() {
        listeners.forEach { listener ->
            listener.get()?.let { listener ->
                listener.onPrivacyPolicyChanged(
                    getIabString(),
                    getUsString(),
                    getAcceptedKeys()
                )
            }
        }
    }

    override fun addListener(listener: PrivacyPolicyConsentListener) {
        // Identity comparison stops the same object from being registered twice while its
        // reference is still live.
        if (listeners.none { ref -> ref.get() === listener }) {
            listeners.add(WeakReference(listener))
        }
    }

    override fun getAcceptedKeys(): List<String> {
        // Translates accepted category ids into configured names and drops ids missing from the
        // config; accepted ["a","x"] with categories {a: Stats} yields ["Stats"].
        return userConsent.acceptedCategories
            .mapNotNull { category -> config.categories[category] }
    }

    override fun getAnalyticsPrivacyPolicyConsentString(): String {
        val acceptedCategories = userConsent.acceptedCategories
        // Keys are sorted for a stable order; categories {b: Ads, a: Stats} with "a" accepted give
        // "Stats: 1, Ads: 0".
        return config.categories.keys
            .toList()
            .sorted()
            .mapNotNull { category ->
                config.categories[category] + ": " + if (acceptedCategories.contains(category)) 1 else 0
            }.joinToString(", ")
    }

    override fun getIabString(): String {
        return userConsent.consentString
    }

    override fun getUsString(): String {
        return ""
    }

    override fun hasPrivacyConsentForKey(key: String): Boolean {
        // Matches against configured names, not raw category ids.
        return getAcceptedKeys().contains(key)
    }

    override fun opportuneTimeToDisplayConsentDialog(completion: () -> Unit) {
        if (gdprConsentLib != null) {
            Log.debug { "Already showing consent view" }
            return
        }

        this.completion = completion
        // Kept before run(), as a stored consent calls onConsentReady, which clears it, at once.
        gdprConsentLib().also { lib -> gdprConsentLib = lib }.run()
    }

    override fun showPrivacyPolicy() {
        if (gdprConsentLib != null) {
            Log.debug { "Already showing consent view" }
            return
        }

        // Opens the privacy manager with the configured pmId and stores the instance so further
        // display requests are refused while it is active.
        gdprConsentLib().also { lib ->
            var showPMId: String? = if (!TextUtils.isEmpty(null)) {
                null
            } else lib.pmId
            lib.showPm(showPMId, null)
        }.also { lib -> gdprConsentLib = lib }
    }
}
