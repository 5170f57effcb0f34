/*
 * Hosts the springboard page. newInstance packs the config, the tab list and the position into
 * arguments, and onCreate unpacks them with the class-checked Parcelable getters on API 33 and
 * later, or with the older ones before that. When the view is created, a coroutine in the view
 * lifecycle scope fetches the editions standalone, builds an EditionsSpringboardController over
 * the binding and requests a feed update. Configuration changes are passed on to that controller,
 * and the binding and controller are dropped together with the view.
 */
package fi.selbenix.maggio.library.ui.editions.springboard

import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import fi.selbenix.common.rx.valueResult
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.model.SpringboardConfig
import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.standalone.databinding.FragmentEditionsSpringboardBinding
import fi.selbenix.maggio.library.ui.ScrollableFragment
import fi.selbenix.maggio.library.ui.SpringboardTab
import fi.selbenix.maggio.library.ui.TabConfigEquality
import kotlinx.coroutines.launch

/** The latest edition of each product; a tap shows the product's tab. */
class EditionsSpringboardFragment : Fragment(), ScrollableFragment, TabConfigEquality {
    override var position: Int = 0
    /**
     * When the argument is missing this is null. onViewCreated then builds nothing, and matches is
     * true only for a tab configuration whose springboardConfig is also null.
     */
    private var config: SpringboardConfig? = null
    private var tabs: List<SpringboardTab> = emptyList()
    private var binding: FragmentEditionsSpringboardBinding? = null
    private var controller: EditionsSpringboardController? = null

    /**
     * The suppression covers the untyped Parcelable getters used below API 33.
     */
    @Suppress("DEPRECATION")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val arguments = requireArguments()
        position = arguments.getInt(KEY_POSITION, -1)
        // The overloads that take a class exist from API 33.
        if (Build.VERSION.SDK_INT >= 33) {
            config = arguments.getParcelable(KEY_CONFIG, SpringboardConfig::class.java)
            // A missing list becomes empty instead of null.
            tabs = arguments.getParcelableArrayList(KEY_TABS, SpringboardTab::class.java).orEmpty()
        } else {
            config = arguments.getParcelable(KEY_CONFIG)
            tabs = arguments.getParcelableArrayList<SpringboardTab>(KEY_TABS).orEmpty()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FragmentEditionsSpringboardBinding.inflate(inflater, container, false).also { binding = it }.root

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val binding = binding ?: return
        // Without a config there is nothing to build, so the page stays without a controller.
        val config = config ?: return
        val viewScope = viewLifecycleOwner.lifecycleScope
        viewScope.launch {
            val standalone = Provider.editionsStandalone.single.valueResult().getOrNull()?.value ?: return@launch
            // The controller gets the view lifecycle scope, so its work ends with the view.
            controller = EditionsSpringboardController(requireContext(), config, tabs, standalone, binding, viewScope)
            // The feed update is requested only after the controller exists.
            standalone.updateFeed()
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // The change is ignored while no controller exists, that is before the coroutine has made
        // one or after onDestroyView.
        controller?.onConfigurationChanged()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
        controller = null
    }

    override fun resetScroll() {
        // This does nothing while the view is gone.
        binding?.recyclerView?.smoothScrollToPosition(0)
    }

    override fun matches(tabConfiguration: TabConfiguration): Boolean = tabConfiguration.springboardConfig == config

    companion object {
        private const val KEY_CONFIG = "config"
        private const val KEY_TABS = "tabs"
        private const val KEY_POSITION = "position"

        @JvmStatic
        fun newInstance(config: SpringboardConfig, tabs: List<SpringboardTab>, position: Int): EditionsSpringboardFragment =
            EditionsSpringboardFragment().apply {
                // The tabs are put in as an ArrayList, which is the type onCreate reads back with
                // getParcelableArrayList.
                arguments = bundleOf(KEY_CONFIG to config, KEY_TABS to ArrayList(tabs), KEY_POSITION to position)
            }
    }
}
