/*
 * Hosts one product archive page. newInstance packs the product tags and position into arguments,
 * and onCreate reads them back. Once the view exists, a coroutine in the view lifecycle scope
 * fetches the editions standalone, builds an EditionsProductController over the binding and asks
 * the standalone to update its feed. The binding and controller exist only between onCreateView
 * and onDestroyView, so outside that span resetScroll does nothing.
 */
package fi.selbenix.maggio.library.ui.editions.product

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import fi.selbenix.common.rx.valueResult
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.standalone.databinding.MFragmentEditionsProductBinding
import fi.selbenix.maggio.library.ui.ScrollableFragment
import fi.selbenix.maggio.library.ui.TabConfigEquality
import kotlinx.coroutines.launch

/** The archive of one product (or several product tags): latest edition and sections by date. */
class EditionsProductFragment : Fragment(), ScrollableFragment, TabConfigEquality {
    override var position: Int = 0
    private var productTags: List<String> = emptyList()
    private var binding: MFragmentEditionsProductBinding? = null
    /**
     * This is public so callers can reach the page's controller. It stays null until the
     * standalone has been fetched and is cleared with the view.
     */
    var controller: EditionsProductController? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val arguments = requireArguments()
        // The position is -1 when the argument is missing.
        position = arguments.getInt(KEY_POSITION, -1)
        // An absent tag array leaves the list empty.
        productTags = arguments.getStringArray(KEY_PRODUCT_TAGS)?.toList().orEmpty()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        MFragmentEditionsProductBinding.inflate(inflater, container, false).also { binding = it }.root

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // With no binding the view is not set up and no controller is made.
        val binding = binding ?: return
        val viewScope = viewLifecycleOwner.lifecycleScope
        viewScope.launch {
            // If the standalone can't be had, the coroutine ends and no controller is created.
            val standalone = Provider.editionsStandalone.single.valueResult().getOrNull()?.value ?: return@launch
            val static = Provider.static
            controller = EditionsProductController(
                requireContext(), standalone, viewScope, productTags, static.localeContext, binding,
                static.userProfile.uiConfiguration, null,
            )
            // The archive is built from the catalog as the next update leaves it.
            standalone.updateFeed()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
        // The controller holds the destroyed binding, so it is dropped with it.
        controller = null
    }

    override fun resetScroll() {
        binding?.mRecyclerView?.smoothScrollToPosition(0)
    }

    /**
     * Tags are compared as lists, so order matters. A configuration with null tags gives null,
     * which never equals the list, even an empty one.
     */
    override fun matches(tabConfiguration: TabConfiguration): Boolean =
        tabConfiguration.productTags?.toList() == productTags

    companion object {
        private const val KEY_PRODUCT_TAGS = "productTags"
        private const val KEY_POSITION = "position"

        @JvmStatic
        fun newInstance(productTags: Array<String>, position: Int): EditionsProductFragment =
            EditionsProductFragment().apply { arguments = bundleOf(KEY_PRODUCT_TAGS to productTags, KEY_POSITION to position) }
    }
}
