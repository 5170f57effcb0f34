package fi.selbenix.common.analytics.http

import com.google.gson.annotations.JsonAdapter
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentInterface

/**
 * A template parameter whose value the logger works out for each event.
 */
@JsonAdapter(BoundParameterParser::class)
interface BoundParameter {
    val parameter: String

    /** The parameter's value under the given consent (null consent: none given). */
    fun value(consent: PrivacyPolicyConsentInterface?): Any?
}
