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
    /** While the modal is up, the completions of every ask wait here for it to close. */
    private var waitingCompletions: MutableList<() -> Unit>? = null

    override fun opportuneTimeToDisplayConsentDialog(completion: () -> Unit) {
        waitingCompletions?.let {
            it.add(completion)
            return
        }
        val consent = Provider.async?.privacyPolicyConsent as? PrivacyPolicyConsent
        if (consent?.getNeedsConsentChoice() != true) {
            completion()
            return
        }
        val fragment = PrivacyPolicyFragment.newInstance(fileName, false)
        val completions = mutableListOf(completion)
        waitingCompletions = completions
        fragment.lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onDestroy(owner: LifecycleOwner) {
                waitingCompletions = null
                completions.forEach { it() }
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
