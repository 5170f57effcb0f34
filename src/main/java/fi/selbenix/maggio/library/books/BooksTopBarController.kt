/*
 * Builds the top bar of a book library screen for each navigation position, as an
 * ActionBarProvider. actionBar decides from the position and title key whether a back button and a
 * downloads button appear. setTopBar then reuses or inflates the tab bar content, works out the
 * logo position and buttons from the user profile's app config, and sends clicks into one subject
 * exposed as onButtonClicked. It also keeps the bar's top padding in step with insetsFlow through
 * a single job. The context, inflater, profile and logo provider sit in nullable fields that
 * onDestroyView clears, after which setTopBar returns null.
 */
package fi.selbenix.maggio.library.books

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.graphics.Insets
import androidx.core.view.updatePadding
import fi.selbenix.booklibraryui.ActionBarProvider
import fi.selbenix.booklibraryui.R
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.standalone.R as StandaloneR
import fi.selbenix.maggio.library.standalone.databinding.MButtonsTabbarContentBinding
import fi.selbenix.maggio.library.ui.TopBarTitleMode
import fi.selbenix.maggio.library.ui.adjustAppLogo
import fi.selbenix.maggio.library.ui.config.AppLogoPosition
import fi.selbenix.maggio.library.ui.config.NavigationMode
import fi.selbenix.maggio.library.ui.config.frontSectionButtons
import fi.selbenix.maggio.library.ui.defaultMiniplayerConfig
import fi.selbenix.maggio.library.ui.libraryswiper.AppLogoProvider
import fi.selbenix.maggio.library.ui.miniplayerView
import fi.selbenix.maggio.library.ui.setupTopBarInView
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.subjects.PublishSubject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

class BooksTopBarController(
    context: Context,
    userProfile: UserProfile,
    private val insetsFlow: StateFlow<Insets>,
    private val scope: CoroutineScope,
) : ActionBarProvider {

    /**
     * Nullable so onDestroyView can drop these references; setTopBar checks each one and returns
     * null when any is cleared.
     */
    private var layoutInflater: LayoutInflater? = null
    private var context: Context? = null
    private var userProfile: UserProfile? = null
    private var appLogoProvider: AppLogoProvider? = null
    /**
     * Holds the only running insetsFlow collector; setTopBar cancels it before starting a new one.
     */
    private var insetsJob: Job? = null

    init {
        this.context = context
        layoutInflater = LayoutInflater.from(context)
        this.userProfile = userProfile
        this.appLogoProvider = AppLogoProvider()
    }

    /**
     * Back and downloads clicks are pushed here; as a PublishSubject it does not replay, so
     * subscribers see only clicks made after they subscribe.
     */
    private val buttonClickSubject = PublishSubject.create<ActionBarProvider.ButtonClick>()
    override val onButtonClicked: Observable<ActionBarProvider.ButtonClick> = buttonClickSubject

    override fun actionBar(
        position: Int?,
        titleKey: String?,
        actionBarContainerView: ViewGroup,
        actionBarView: ViewGroup,
    ): Single<ActionBarProvider.ExtraContents>? {
        // Featured gets no back and no downloads button. Every other position, null included, gets
        // a back button. Downloads shows only when position and titleKey are both null, so (null,
        // "x") gives back without downloads.
        return when (position) {
            R.id.booklibraryui_navigation_featured -> setTopBar(
                actionBarView = actionBarView,
                showBackButton = false,
                showDownloadsButton = false
            )

            else -> setTopBar(
                actionBarView = actionBarView,
                showBackButton = true,
                showDownloadsButton = position == null && titleKey == null
            )
        }
    }

    private fun setTopBar(
        actionBarView: ViewGroup,
        showBackButton: Boolean,
        showDownloadsButton: Boolean,
    ): Single<ActionBarProvider.ExtraContents>? {
        val layoutInflater = layoutInflater ?: return null
        val userProfile: UserProfile = userProfile ?: return null
        val context: Context = context ?: return null
        val appLogoProvider = appLogoProvider ?: return null
        // Binds the content view if it is already inside actionBarView, so repeated calls do not
        // attach a second copy; otherwise inflates and attaches it.
        val binding = actionBarView.findViewById<View>(StandaloneR.id.m_tabbar_content)?.let {
            MButtonsTabbarContentBinding.bind(it)
        } ?: MButtonsTabbarContentBinding.inflate(layoutInflater, actionBarView, true)

        val topBarConfig = userProfile.appConfig?.topBarConfig

        val logoImageView = binding.mAppLogo
        val navigationMode = userProfile.appConfig?.navigationMode ?: NavigationMode.AUTO
        // WITH_BUTTONS forces LEFT whatever appLogoPosition says; in other modes the configured
        // position is used, or LEFT when none is set.
        val position =
            if (navigationMode == NavigationMode.WITH_BUTTONS) AppLogoPosition.LEFT
            else userProfile.appConfig?.appLogoPosition ?: AppLogoPosition.LEFT

        val customButtons = mutableMapOf<String, () -> Unit>()
        // Downloads comes first, and only when requested and downloadsConfig is non-null; its
        // callback is stored under the same id. Front section buttons follow.
        val buttonIDs = buildList {
            if(showDownloadsButton && topBarConfig?.downloadsConfig != null) {
                add(DOWNLOADS_BUTTON_ID)
                customButtons[DOWNLOADS_BUTTON_ID] = ::onDownloadsClicked
            }
            addAll(topBarConfig.frontSectionButtons())
        }

        val onBackPressed = when {
            showBackButton -> { { buttonClickSubject.onNext(ActionBarProvider.ButtonClick.Back) } }
            else -> null
        }

        // The logo title reads appLogoPosition straight from config, so unlike position it is not
        // forced to LEFT in WITH_BUTTONS mode.
        val titleMode = when {
            onBackPressed == null -> {
                TopBarTitleMode.Logo(userProfile.appConfig?.appLogoPosition ?: AppLogoPosition.LEFT)
            }
            else -> TopBarTitleMode.Back
        }

        setupTopBarInView(
            view = actionBarView,
            topBarConfig = topBarConfig,
            buttons = buttonIDs,
            titleMode = titleMode,
            callbacks = customButtons,
            close = onBackPressed,
        )

        // The logo is adjusted only on the path without a back button, where the title shows the
        // logo.
        if (!showBackButton) {
            adjustAppLogo(
                context = context,
                appLogoView = logoImageView,
                appLogoProvider = appLogoProvider,
                navigationMode = navigationMode,
                appLogoPosition = position,
            )
        }

        // Keep the top bar below the system bars.
        insetsJob?.cancel()
        // Launched in scope, so the collector also stops when that scope is cancelled.
        insetsJob = insetsFlow.onEach { insets ->
            val root = binding.root
            // StateFlow emits its current value first, so padding applies at once. Each setTopBar
            // call replaces the previous collector.
            root.updatePadding(top = insets.top)
        }.launchIn(scope)

        // Each miniplayer view binding emitted is wrapped with the default miniplayer config.
        return binding.root.miniplayerView().map { viewBinding ->
            ActionBarProvider.ExtraContents(viewBinding, defaultMiniplayerConfig())
        }
    }

    /**
     * The downloads button reports itself as a BookActions click.
     */
    private fun onDownloadsClicked() {
        buttonClickSubject.onNext(ActionBarProvider.ButtonClick.BookActions)
    }

    companion object {
        private const val DOWNLOADS_BUTTON_ID = "Downloads"
    }

    /**
     * Later actionBar calls return null. The running insets collector is cancelled.
     */
    fun onDestroyView() {
        insetsJob?.cancel()
        insetsJob = null
        context = null
        layoutInflater = null
        userProfile = null
        appLogoProvider = null
    }
}
