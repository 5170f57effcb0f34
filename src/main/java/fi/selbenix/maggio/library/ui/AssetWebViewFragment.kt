/*
 * Shows a bundled asset through a purchase-flow web presenter, placed in a layout that has a top
 * bar. create stores the asset name in the arguments. onCreateView inflates the binding and wires
 * the top bar's back action. onViewCreated then reads the binding's content container, builds a
 * presenter from the factory and presents it. onDestroyView disposes that presenter and drops the
 * binding, so each new view gets a fresh presenter. Both the back action and the presenter's
 * finish callback pop the current fragment through Provider.fragmentPresenter.
 */
package fi.selbenix.maggio.library.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.paywall.PurchaseFlowViewPresenter
import fi.selbenix.maggio.library.paywall.PurchaseFlowViewPresenterFactory
import fi.selbenix.maggio.library.standalone.databinding.MTopBarViewBinding

class AssetWebViewFragment : Fragment() {

    companion object Companion {
        private const val KEY_ASSET_NAME: String = "asset_name"

        /**
         * The asset name goes into the arguments bundle, which Android keeps when it recreates the
         * fragment. getAssetName reads it back from there.
         */
        fun create(assetName: String): AssetWebViewFragment {
            val fragment = AssetWebViewFragment()
            val arguments = Bundle()
            arguments.putString(KEY_ASSET_NAME, assetName)
            fragment.arguments = arguments
            return fragment
        }
    }

    private val userProfile = Provider.static.userProfile
    private val mediaUploadHelper = WebViewMediaUploadHelper(this)

    private var binding: MTopBarViewBinding? = null
    private var webPresenter: PurchaseFlowViewPresenter? = null

    private fun getAssetName(): String? {
        return arguments?.getString(KEY_ASSET_NAME)
    }

    private fun getPresenterFactory(): PurchaseFlowViewPresenterFactory? {
        return Provider.purchaseFlowViewPresenterFactory.value
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The binding is kept in the field so onViewCreated can reach mContentContainer
        // afterwards. onDestroyView clears it.
        val binding = MTopBarViewBinding.inflate(inflater, container, false).also { this.binding = it }

        val view = binding.root
        val appConfig = userProfile.appConfig
        setupTopBarInView(
            view,
            appConfig?.topBarConfig,
            listOf(),
            TopBarTitleMode.Hidden,
        ) {
            Provider.fragmentPresenter.last { presenter -> presenter?.popFragment() }
        }
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The presenter is disposed before its reference is dropped.
        webPresenter?.dispose(true)
        webPresenter = null
        binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // If the asset name or the container is missing, no presenter is built and the content
        // area stays empty.
        val assetName = getAssetName() ?: return
        val contentContainer = binding?.mContentContainer ?: return

        // The view lifecycle scope ties the presenter's coroutines to this view rather than to the
        // fragment. If the factory is null, webPresenter stays null and presentView is skipped.
        webPresenter = getPresenterFactory()?.presenterFromAsset(
            assetName = assetName,
            scope = viewLifecycleOwner.lifecycleScope,
            containerView = contentContainer,
            configuration = PurchaseFlowViewPresenter.Configuration(),
            mediaUploadHelper = mediaUploadHelper,
        ) {
            Provider.fragmentPresenter.last { presenter -> presenter?.popFragment() }
        }
        webPresenter?.presentView()
    }
}
