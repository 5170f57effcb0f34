/*
 * A tab fragment that reads its config and tab position from its arguments and inflates the
 * latest-editions layout. Once the view exists, it resolves EditionsStandalone and hands the
 * binding to a LatestEditionsController that is scoped to the view lifecycle. Scroll resets and
 * tab matching are answered through the implemented interfaces.
 */
package fi.selbenix.maggio.library.ui.editions.latesteditions

import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.common.rx.valueResult
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.standalone.databinding.FragmentLatestEditionsBinding
import fi.selbenix.maggio.library.ui.ScrollableFragment
import fi.selbenix.maggio.library.ui.TabConfigEquality

class LatestEditionsFragment : Fragment(), ScrollableFragment, TabConfigEquality {

    /**
     * Stays -1 when the arguments carry no position.
     */
    override var position: Int = 0

    private var config: LatestEditionsFragmentConfig? = null
    private var binding: FragmentLatestEditionsBinding? = null
    private var controller: LatestEditionsController? = null

    private val localeContext = Provider.static.localeContext
    private val userProfile = Provider.static.userProfile

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val bundle = requireArguments()

        position = bundle.getInt(KEY_POSITION, -1)
        // API 33 added the typed getParcelable overload. Older versions need the untyped call and
        // a safe cast, which gives null for a missing or wrong-typed value.
        config = if (Build.VERSION.SDK_INT >= 33) {
            bundle.getParcelable(KEY_CONFIG, LatestEditionsFragmentConfig::class.java)
        } else {
            @Suppress("DEPRECATION")
            bundle.getParcelable<Parcelable>(KEY_CONFIG) as? LatestEditionsFragmentConfig
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val binding = FragmentLatestEditionsBinding.inflate(inflater, container, false)
        this.binding = binding
        return binding.root
    }

    /**
     * The binding and controller are dropped so the fragment keeps no references to a destroyed
     * view. The controller's collectors end along with the view lifecycle scope.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
        controller = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // If the context, config or binding is missing, no controller is built and the layout
        // stays as inflated.
        val context = context ?: return
        val config = config ?: return
        val binding = binding ?: return

        // Using the view lifecycle scope rather than the fragment's own ties every controller
        // collector to this view instance.
        val viewScope = viewLifecycleOwner.lifecycleScope
        viewScope.launchWithOuterScope {
            // If the lookup yields no value, no controller is created and the content is never
            // loaded.
            val editionsStandalone = Provider.editionsStandalone.single.valueResult().getOrNull()?.value
            if (editionsStandalone != null) {
                val colorsConfig = userProfile.uiConfiguration.colorsConfiguration

                controller = LatestEditionsController(context, colorsConfig, binding, config, editionsStandalone, viewScope, localeContext)
            }
        }
    }

    companion object {
        private const val KEY_CONFIG = "config"
        private const val KEY_POSITION = "position"

        @JvmStatic
        fun newInstance(config: LatestEditionsFragmentConfig, position: Int): LatestEditionsFragment =
            LatestEditionsFragment().apply {
                // newInstance is the only place where both argument keys are written, and onCreate
                // expects them.
                arguments = bundleOf(KEY_CONFIG to config, KEY_POSITION to position)
            }
    }

    /**
     * Scrolls by the negative of the current offsets to return to the origin. For example, at
     * scrollY 300 it calls smoothScrollBy(0, -300). It does nothing when there is no binding or
     * scroll view.
     */
    override fun resetScroll() {
        binding?.apply {
            mLatestIssuesScrollView?.let { scrollView ->
                val dx = 0 - scrollView.scrollX
                val dy = 0 - scrollView.scrollY
                scrollView.smoothScrollBy(dx, dy)
            }
        }
    }

    /**
     * Any tab configuration with non-null mainProductTags matches, whatever those tags contain.
     */
    override fun matches(tabConfiguration: TabConfiguration): Boolean {
        return tabConfiguration.mainProductTags != null
    }
}
