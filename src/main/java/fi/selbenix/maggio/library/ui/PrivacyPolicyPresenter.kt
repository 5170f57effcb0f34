package fi.selbenix.maggio.library.ui

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import fi.selbenix.common.privacypolicy.PrivacyPolicyPresenterInterface
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.model.PrivacyPolicyConsent

/**
 * Shows the asset pack's privacy policy page: at start as a modal while the user has not chosen
 * their consent yet, and from the settings with a close button.
 */
class PrivacyPolicyPresenter(
    private val fragmentPresenter: FragmentPresenter,
    private val fileName: String,
) : PrivacyPolicyPresenterInterface {
    private var isShowingModal = false

    override fun opportuneTimeToDisplayConsentDialog(completion: () -> Unit) {
        val consent = Provider.async?.privacyPolicyConsent as? PrivacyPolicyConsent
        if (consent?.getNeedsConsentChoice() != true || isShowingModal) {
            completion()
            return
        }
        val fragment = PrivacyPolicyFragment.newInstance(fileName, false)
        isShowingModal = true
        fragment.lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onDestroy(owner: LifecycleOwner) {
                isShowingModal = false
                completion()
            }
        })
        fragmentPresenter.presentModalFragment(fragment, TAG)
    }

    override fun showPrivacyPolicy() {
        fragmentPresenter.presentFragment(PrivacyPolicyFragment.newInstance(fileName, true), TAG, true)
    }

    private companion object {
        const val TAG = "PrivacyPolicy"
    }
}
