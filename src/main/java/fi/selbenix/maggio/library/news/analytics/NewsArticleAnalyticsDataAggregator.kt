/*
 * Builds analytics context maps. The no-argument form collects the user token, privacy consent and
 * entitlements. The other two forms add the article's raw values under "article" and the tab's
 * parsed analytics data under "section". The article-only form passes a null tab config, so its
 * "section" entry is always null.
 */
package fi.selbenix.maggio.library.news.analytics

import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentInterface
import fi.selbenix.maggio.library.entitlements.EntitlementsProvider
import fi.selbenix.maggio.library.entitlements.TokenGateway
import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.news.NewsArticleFeedArticle

internal class NewsArticleAnalyticsDataAggregator(
    private val userTokenGateway: TokenGateway,
    private val privacyPolicyConsent: PrivacyPolicyConsentInterface?,
    private val entitlementsProvider: EntitlementsProvider?
) {
    /**
     * Creates a map describing the analytics of the given article and application state for analytics
     */
    fun analyticsContextJson(article: NewsArticleFeedArticle): Map<String, Any?> {
        val articleAnalyticsDataMap = analyticsDataFromArticle(article)

        // toMutableMap copies the raw values. If the article has no raw values, "article" is
        // present but null.
        return analyticsContextJson(articleAnalyticsDataMap?.toMutableMap(), null)
    }

    /**
     * Creates a map describing the full set of analytics at the time and app state of the call
     */
    fun analyticsContextJson(
        articleAnalyticsDataMap: Map<*, *>?,
        tabConfig: TabConfiguration?
    ): Map<String, Any?> {
        val sectionAnalyticsDataMap = analyticsSectionDataFromTabConfig(tabConfig)

        // Starts from the app-state map and adds the article and section keys on top. A missing or
        // unparsable tab config leaves "section" null.
        val result = HashMap<String, Any?>(analyticsContextJson())
        result["article"] = articleAnalyticsDataMap
        result["section"] = sectionAnalyticsDataMap?.toMutableMap()

        return result
    }

    fun analyticsContextJson(): Map<String, Any?> {
        val result = HashMap<String, Any?>()
        val consentKeys = privacyPolicyConsent?.acceptedKeys ?: listOf()

        // Without a provider the "entitlements" key is absent. With a provider but no data, the
        // value is an empty map.
        entitlementsProvider?.let {
            result["entitlements"] = it.analyticsData ?: hashMapOf<String, Any>()
        }

        result["richie_user_token"] = userTokenGateway.token
        // Consent counts as given when at least one key was accepted. With no consent interface,
        // this is false and the key list is empty.
        result["privacy_policy_consent"] = consentKeys.isNotEmpty()
        result["privacy_policy_consent_keys"] = consentKeys
        // Missing strings become empty strings, so both keys are always present.
        result["iab_tc_string"] = privacyPolicyConsent?.iabString ?: ""
        result["us_tc_string"] = privacyPolicyConsent?.usString ?: ""

        return result
    }
}
