package fi.selbenix.common.privacypolicy

/** Shows the privacy policy / consent dialog. */
interface PrivacyPolicyPresenterInterface {
    /** Shows the consent dialog if it is needed now, then calls [completion]. */
    fun opportuneTimeToDisplayConsentDialog(completion: () -> Unit)

    fun showPrivacyPolicy()
}
