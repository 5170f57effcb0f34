package fi.selbenix.common.privacypolicy

/** A third-party consent management platform: it both holds the consent and presents its UI. */
interface ExternalCmp : PrivacyPolicyConsentInterface, PrivacyPolicyPresenterInterface {
    val id: String
}
