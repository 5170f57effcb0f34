/*
 * Returns the presenter stored in privacyPolicyPresenter if one is set. Otherwise it builds a
 * PrivacyPolicyPresenter for the app config's prompt file name, or returns null when that name is
 * absent.
 */
package fi.selbenix.maggio.library.ui

import fi.selbenix.common.privacypolicy.PrivacyPolicyPresenterInterface
import fi.selbenix.maggio.library.io.model.AppConfig

object PrivacyPolicyPresenterFactory {
    var privacyPolicyPresenter: PrivacyPolicyPresenterInterface? = null

    fun privacyPolicyPresenter(
        fragmentPresenter: FragmentPresenter,
        appConfig: AppConfig?,
    ): PrivacyPolicyPresenterInterface? = privacyPolicyPresenter ?: appConfig?.privacyPolicyConfiguration?.privacyPolicyPrompt?.fileName?.let {
        PrivacyPolicyPresenter(
            fragmentPresenter,
            it
        )
    }
}
