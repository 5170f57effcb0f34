/*
 * Shows the settings screen as a fragment. When the view is created it inflates the layout, styles
 * the close button and an optional toolbar from its arguments, then waits for five asynchronous
 * sources before building a SettingsViewController that also serves as the list adapter. While the
 * view exists, insets from the activity-scoped InsetsViewModel pad the toolbar top and the list
 * bottom. onDestroyView tears down the controller, the binding and any pending subscription, so a
 * recreated view starts from scratch.
 */
package fi.selbenix.maggio.library.ui

import android.os.Build
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.core.view.updatePadding
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import fi.selbenix.common.appconfig.ColorGroup
import fi.selbenix.common.rx.Singles
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.standalone.databinding.MFragmentSettingsPageBinding
import fi.selbenix.maggio.library.util.InsetsViewModel
import io.reactivex.disposables.CompositeDisposable
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

class SettingsPageFragment : Fragment(), ScrollableFragment {

    private val localeContext = Provider.static.localeContext
    /**
     * Non-null only between onCreateView and onDestroyView, which is why later readers use safe
     * calls.
     */
    private var binding: MFragmentSettingsPageBinding? = null

    /**
     * Stays null until every zipped source has delivered, and stays null if the view is destroyed
     * before that happens.
     */
    private var controller: SettingsViewController? = null

    /**
     * Holds the zip subscription. It is cleared rather than disposed in onDestroyView, so the same
     * bag can be reused for a later view.
     */
    private val disposeBag = CompositeDisposable()
    private val userProfile = Provider.static.userProfile
    private val insetsViewModel: InsetsViewModel by activityViewModels()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // This local shadows the field, which is assigned only once setup is finished.
        val binding = MFragmentSettingsPageBinding.inflate(inflater, container, false)
        val context = requireContext()

        val settingsCloseButton = binding.settingsCloseButton
        val toolbar = binding.settingsToolbar

        binding.root.setBackgroundColor(ContextCompat.getColor(context, R.color.m_library_background))
        settingsCloseButton.text = localeContext.getString(R.string.ui_close_button)
        settingsCloseButton.setOnClickListener {
            // A tap does nothing when `last` yields a null presenter.
            Provider.fragmentPresenter.last { fragmentPresenter -> fragmentPresenter?.popFragment() }
        }

        // With no arguments, the toolbar keeps its layout visibility and colours.
        arguments?.let {
            if (it.getBoolean(SHOW_TOOLBAR_KEY)) {
                toolbar.visibility = View.VISIBLE
            }

            (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // API 33 and later use the typed lookup. Older releases use the deprecated untyped
                // call with a safe cast, so an entry of the wrong type gives null instead of
                // throwing.
                it.getParcelable(TOOLBAR_COLOR_KEY, ColorGroup::class.java)
            } else {
                @Suppress("DEPRECATION")
                it.getParcelable<Parcelable?>(TOOLBAR_COLOR_KEY) as? ColorGroup
            })?.let { toolbarColor ->
                (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // The tint is read only after a background colour was found. Both colours are
                    // applied together or not at all.
                    it.getParcelable(TOOLBAR_TINT_COLOR_KEY, ColorGroup::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    it.getParcelable<Parcelable?>(TOOLBAR_TINT_COLOR_KEY) as? ColorGroup
                })?.let { toolBarTintColor ->
                    toolbar.setBackgroundColor(toolbarColor.colorForCurrentTheme(context))
                    settingsCloseButton.setTextColor(toolBarTintColor.colorForCurrentTheme(context))
                }
            }
        }

        // The news cache source is optional. Its unwrapped value is handed as-is to both the
        // interactor and the controller.
        Singles.zipToTuple(
            Provider.asyncOptionalSingle { settingsNewsCache },
            Provider.asyncSingle { loginStateProvider },
            Provider.navigationCoordinator.single,
            Provider.universalLinkOpener.single,
            Provider.iapRestorer.single
        )
            .subscribeBy { (newsCacheOptional, loginStateProvider, navigationCoordinator, universalLinkOpener, iapRestorer) ->

            val settingsPageInteractor = SettingsPageInteractor(
                    requireActivity(),
                    newsCacheOptional.value,
                    localeContext,
                    navigationCoordinator,
                    universalLinkOpener,
                    iapRestorer
            )
            // The controller gets the view's lifecycle scope, so its coroutines end with the view
            // and not with the fragment.
            controller = SettingsViewController(
                    binding = binding,
                    context = requireActivity(),
                    localeContext = localeContext,
                    userProfile = userProfile,
                    layoutInflater = inflater,
                    lifecycleScope = viewLifecycleOwner.lifecycleScope,
                    newsCache = newsCacheOptional.value,
                    loginStateProvider = loginStateProvider,
                    settingsPageInteractor = settingsPageInteractor
            )
            binding.settingsRecyclerView.apply {
                // With no item animator, list updates redraw without change animations.
                itemAnimator = null
                layoutManager = LinearLayoutManager(this@SettingsPageFragment.context)
                adapter = controller
            }
        }.disposeIn(disposeBag)

        // The zip callback captures the local binding, so it works even if it fires before this
        // field is set.
        this.binding = binding
        return binding.root
    }

    @Deprecated("Deprecated in Java")
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        @Suppress("DEPRECATION")
        super.setUserVisibleHint(isVisibleToUser)
        // Only a change to visible is reported; hide calls report nothing.
        if (isVisibleToUser) {
            SettingsPageAnalyticsHelper.onUserOpenedSettings()
        }
    }

    override fun onDestroyView() {
        // The controller is torn down before the binding is dropped and the pending zip is
        // cleared.
        controller?.onDestroy()
        controller = null

        binding = null
        // This disposes a zip that is still pending, so a late emission cannot build a controller
        // for a destroyed view.
        disposeBag.clear()
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Each inset emission is applied directly. For example, a top inset of 48 px becomes a
        // toolbar top padding of 48 px. Collection stops with the view's lifecycle scope.
        insetsViewModel.insets.onEach { insets ->
            binding?.settingsToolbar?.apply {
                updatePadding(top = insets.top)
            }
            binding?.settingsRecyclerView?.apply {
                updatePadding(bottom = insets.bottom)
            }
        }.launchIn(viewLifecycleOwner.lifecycleScope)
    }

    override fun resetScroll() {
        binding?.settingsRecyclerView?.scrollTo(0, 0)
    }

    companion object {
        const val SHOW_TOOLBAR_KEY = "SHOW_TOOLBAR_KEY"

        const val TOOLBAR_COLOR_KEY = "TOOLBAR_COLOR_KEY"

        const val TOOLBAR_TINT_COLOR_KEY = "TOOLBAR_TINT_COLOR_KEY"

        /**
         * Toolbar hidden, with the default background and foreground colour groups.
         */
        fun newInstance(): SettingsPageFragment {
            return newInstance(false, ColorGroup.defaultBackground, ColorGroup.defaultForeground)
        }

        fun newInstance(
            showToolbar: Boolean,
            toolBarColor: ColorGroup,
            toolBarTintColor: ColorGroup
        ): SettingsPageFragment {
            val fragment = SettingsPageFragment()

            val args = Bundle()
            // These keys must match the ones onCreateView reads back.
            args.putBoolean(SHOW_TOOLBAR_KEY, showToolbar)
            args.putParcelable(TOOLBAR_COLOR_KEY, toolBarColor)
            args.putParcelable(TOOLBAR_TINT_COLOR_KEY, toolBarTintColor)

            fragment.arguments = args
            return fragment
        }
    }
}
