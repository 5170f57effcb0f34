/*
 * Configures a top bar view from an optional TopBarConfig and wires its clicks. It sets which
 * named tool buttons show, their images, tints, widths and spacing, the title or logo, the
 * background and the bar height. setupTopBarInView is the entry point: it finds the
 * m_tabbar_content group, runs configureTopBar for appearance and then
 * configureTopBarButtonsActions for clicks. Buttons are addressed by string names that
 * topBarButtonForId maps to view ids. The miniplayer binding is inflated into its container only
 * when books are configured, and manageMiniplayer feeds audio playback state into it.
 */
package fi.selbenix.maggio.library.ui

import android.content.Context
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageButton
import fi.selbenix.booklibraryui.MiniplayerController
import fi.selbenix.booklibraryui.databinding.BooklibraryuiMiniplayerBinding
import fi.selbenix.common.appconfig.ColorGroup
import fi.selbenix.common.extensions.setTintColorFromInt
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.assetpacks.typeface
import fi.selbenix.maggio.library.books.BooksGateway
import fi.selbenix.maggio.library.news.SearchNewsFragment
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.config.AppLogoPosition
import fi.selbenix.maggio.library.ui.config.NavigationMode
import fi.selbenix.maggio.library.ui.config.TopBarButtonAlignment
import fi.selbenix.maggio.library.ui.config.TopBarConfig
import fi.selbenix.maggio.library.ui.libraryswiper.AppLogoProvider
import fi.selbenix.maggio.library.ui.libraryswiper.TabBarButtonImagesProvider
import fi.selbenix.maggio.library.ui.view.LibraryPageScroller
import fi.selbenix.maggio.library.util.UIUtils
import io.reactivex.Single
import io.reactivex.disposables.Disposable

/**
 * The back button, the left logo and the title all run close, and each does nothing when close is
 * null. Built-in actions exist for Settings, Notifications and Search. The caller's callbacks are
 * merged in last, so a callback under "Search" replaces the built-in search page.
 */
fun configureTopBarButtonsActions(bar: View, topBarConfig: TopBarConfig?, callbacks: Map<String, () -> Unit>, close: (() -> Unit)? = null) {
    val appLogoView = bar.findViewById<ImageView>(R.id.m_app_logo)
    val titleView = bar.findViewById<TextView>(R.id.m_appbar_title)
    bar.findViewById<AppCompatImageButton>(R.id.m_appbar_back_button).setOnClickListener {
        close?.invoke()
    }

    // A later adjustAppLogo call that shows a drawable replaces this listener with scroll-to-top,
    // because a view keeps only its last click listener.
    appLogoView.setOnClickListener { close?.invoke() }
    titleView.setOnClickListener { close?.invoke() }

    val showSettingsPage: () -> Unit = {
        val backgroundColorGroup = topBarConfig?.backgroundColor ?: ColorGroup.defaultBackground
        val foregroundColorGroup = topBarConfig?.settingsConfig?.colorGroup ?: ColorGroup.defaultForeground
        val settingsFragment = SettingsPageFragment.newInstance(showToolbar = true,
                toolBarColor = backgroundColorGroup,
                toolBarTintColor = foregroundColorGroup)
        Provider.fragmentPresenter.last { given ->
            given?.presentFragment(settingsFragment, "Settings")
        }
    }

    // Without a searchConfig the search page gets an empty base URL template and the default
    // foreground tint.
    val showSearchPage: () -> Unit = {
        val searchBaseUrl = topBarConfig?.searchConfig?.searchBaseUrlTemplate ?: ""
        val searchColor = topBarConfig?.searchConfig?.searchColorGroup ?: ColorGroup.defaultForeground
        val searchFragment = SearchNewsFragment.create(searchBaseUrl, "Search", showCloseButton = true, toolBarTintColor = searchColor)
        Provider.fragmentPresenter.last { given ->
            given?.presentFragment(searchFragment, "Search")
        }
    }

    val buttonTapActions = mutableMapOf<String, () -> Unit>(
        "Settings" to showSettingsPage,
        "Notifications" to {
            Provider.navigationCoordinator.value?.showPushNotificationSettingsUI()
        },
        "Search" to showSearchPage
    )
    // Adding after the defaults lets same-named callbacks override them. Names with no matching
    // button are kept in the map but never invoked.
    buttonTapActions += callbacks
    configureTopBarButtonsActions(bar, buttonTapActions)
}

/**
 * Looks up the action by button name when the button is clicked. A button with no entry in the map
 * ignores taps.
 */
private fun configureTopBarButtonsActions(topBarView: View, buttonActions: Map<String, () -> Unit>) {
    val topBarButtons = toolButtonsFromView(topBarView)
    topBarButtons.forEach { (name, button) ->
        button.setOnClickListener {
            buttonActions[name]?.invoke()
        }
    }
}

/**
 * There are three cases. In WITH_BUTTONS mode only the scale type and left margin change, and the
 * drawable and visibility are left as they are. When a logo drawable exists, it is shown and
 * scrolls the current page to top on tap. Otherwise the logo is hidden. A null view is skipped in
 * every branch.
 */
fun adjustAppLogo(context: Context, appLogoView: ImageView?, appLogoProvider: AppLogoProvider,
                  navigationMode: NavigationMode?, appLogoPosition: AppLogoPosition,
                  libraryPageScroller: LibraryPageScroller? = null) {
    if (navigationMode == NavigationMode.WITH_BUTTONS && appLogoView != null) {
        // The cast requires the logo's parent to be a LinearLayout. The margin is changed on the
        // existing params object, and these params are not reassigned to the view in this branch.
        val layoutParams = appLogoView.layoutParams as LinearLayout.LayoutParams
        appLogoView.scaleType = ImageView.ScaleType.FIT_START
        layoutParams.leftMargin = context.resources.getDimension(R.dimen.m_applogo_left_margin_when_aligned_to_the_left_with_buttons).toInt()
    } else if (appLogoProvider.appLogoDrawable != null && appLogoView != null) {
        appLogoView.setImageDrawable(appLogoProvider.appLogoDrawable)
        appLogoView.visibility = View.VISIBLE
        appLogoView.setOnClickListener { libraryPageScroller?.scrollCurrentPageToTop() }
        val layoutParams = appLogoView.layoutParams as LinearLayout.LayoutParams
        if (appLogoPosition === AppLogoPosition.LEFT) {
            appLogoView.scaleType = ImageView.ScaleType.FIT_START
            layoutParams.leftMargin = context.resources.getDimension(R.dimen.m_applogo_left_margin_when_aligned_to_the_left).toInt()
        } else {
            appLogoView.scaleType = ImageView.ScaleType.FIT_CENTER
            layoutParams.leftMargin = context.resources.getDimension(R.dimen.m_applogo_left_margin_when_aligned_to_the_center).toInt()
        }
        appLogoView.layoutParams = layoutParams
    } else {
        appLogoView?.visibility = View.GONE
    }
}

/**
 * Each mode sets the visibility of all three views, so switching modes on a reused bar leaves no
 * stale view showing. Only Title and Back apply the title styling.
 */
private fun configureTitle(context: Context, topBarView: ViewGroup, titleMode: TopBarTitleMode, topBarConfig: TopBarConfig?) {
    val appLogoView = topBarView.findViewById<ImageView>(R.id.m_app_logo)
    val centeredLogoView = topBarView.findViewById<ImageView>(R.id.m_centered_app_logo)
    val titleView = topBarView.findViewById<TextView>(R.id.m_appbar_title)

    when (titleMode) {
        is TopBarTitleMode.Title -> {
            appLogoView.visibility = View.GONE
            centeredLogoView.visibility = View.GONE
            titleView.visibility = View.VISIBLE
            titleView.text = titleMode.title

            configureTitleView(topBarConfig, titleView, topBarView)
        }

        TopBarTitleMode.Back -> {
            appLogoView.visibility = View.GONE
            centeredLogoView.visibility = View.GONE
            titleView.visibility = View.VISIBLE
            // The back label comes from the locale context held by Provider rather than from the
            // passed context.
            titleView.text = Provider.static.localeContext.getString(R.string.ui_back_button)

            configureTitleView(topBarConfig, titleView, topBarView)
        }

        TopBarTitleMode.Hidden -> {
            appLogoView.visibility = View.GONE
            centeredLogoView.visibility = View.GONE
            titleView.visibility = View.GONE
        }

        is TopBarTitleMode.Logo -> {
            val appLogoToShow = when (titleMode.logoPosition) {
                AppLogoPosition.LEFT -> {
                    appLogoView.visibility = View.VISIBLE
                    centeredLogoView.visibility = View.GONE
                    appLogoView
                }
                AppLogoPosition.CENTER -> {
                    appLogoView.visibility = View.GONE
                    centeredLogoView.visibility = View.VISIBLE

                    // The centred logo must sit in a FrameLayout for this cast to succeed.
                    val params = centeredLogoView.layoutParams as FrameLayout.LayoutParams
                    // logoWidth is in dp and converted to pixels. Without it the logo wraps its
                    // content.
                    topBarConfig?.logoWidth?.let {
                        params.width = UIUtils.convertDpToPixels(centeredLogoView.context, it.toInt())
                    } ?: run {
                        params.width = ViewGroup.LayoutParams.WRAP_CONTENT
                    }

                    // Only the presence of logoBarHeight matters here. When it is set, the logo
                    // fills the bar height that configureTopBar later sets. When it is absent, the
                    // height is capped by a dimension resource.
                    params.height = topBarConfig?.logoBarHeight?.let {
                        ViewGroup.LayoutParams.MATCH_PARENT
                    } ?: run {
                        context.resources.getDimensionPixelSize(R.dimen.m_applogo_centered_max_height)
                    }
                    centeredLogoView.layoutParams = params

                    centeredLogoView
                }
            }
            // Both logo positions use the drawable for the top bar with buttons.
            val appLogoProvider = AppLogoProvider(topBarConfig)
            appLogoToShow.setImageDrawable(appLogoProvider.appLogoDrawableForTopBarWithButtons)
            titleView.visibility = View.GONE
        }
    }
}

/**
 * With a titleConfig, the font, the size in sp and the colour come from it. Without one, only the
 * colour is set, taking the back button colour and falling back to the default foreground.
 */
private fun configureTitleView(topBarConfig: TopBarConfig?, titleView: TextView, topBarView: ViewGroup) {
    topBarConfig?.titleConfig?.let { titleConfig ->
        titleView.typeface = typeface(titleConfig.font)
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, titleConfig.size.toFloat())
        titleView.setTextColor(titleConfig.colorGroup.colorForCurrentTheme(topBarView.context))
    } ?: titleView.setTextColor(topBarConfig?.backButtonColor?.colorForCurrentTheme(topBarView.context) ?: ColorGroup.defaultForeground.colorForCurrentTheme(topBarView.context))
}

/**
 * Configures appearance only; clicks are wired separately. Buttons not listed in toolButtons, or
 * all buttons when toolButtonsAreVisible is false, are hidden and disabled.
 */
private fun configureTopBar(topBarView: ViewGroup, topBarConfig: TopBarConfig?, backButtonIsVisible: Boolean = false, toolButtonsAreVisible: Boolean = true,
                    toolButtons: List<String>, toggleButtonsState: Map<String, Boolean>, titleMode: TopBarTitleMode) {
    val context = topBarView.context

    val backButton = topBarView.findViewById<AppCompatImageButton>(R.id.m_appbar_back_button)
    // The back button colour is applied only when the config gives one, so the existing tint stays
    // otherwise.
    backButton.visibility = if (backButtonIsVisible) View.VISIBLE else View.GONE
    topBarConfig?.backButtonColor?.let {
        backButton.setTintColorFromInt(it.colorForCurrentTheme(context))
    }

    configureTitle(context, topBarView, titleMode, topBarConfig)

    val imagesProvider = TabBarButtonImagesProvider(topBarConfig)
    val defaultButtonSpacing = context.resources.getDimensionPixelSize(R.dimen.m_top_bar_buttons_spacing)
    toolButtonsFromView(topBarView).forEach { (name, button) ->
        if (toolButtonsAreVisible && name in toolButtons) {
            button.visibility = View.VISIBLE
            button.isEnabled = true
            if (TopBarButtonIds.isToggleButton(name)) {
                // A toggle name missing from the state map counts as off.
                val isOn = toggleButtonsState[name] ?: false
                // When the provider returns no drawable, the button keeps whatever image it
                // already had.
                imagesProvider.drawableForToggleButtonId(name, isOn, context.resources)?.apply {
                    button.setImageDrawable(this)
                }
            } else {
                imagesProvider.drawableForButtonId(name)?.apply {
                    button.setImageDrawable(this)
                }
            }

            // Tint, width and spacing are applied only with a config. Without one, visible buttons
            // keep their layout values.
            topBarConfig?.let { config ->
                val color: Int? = when (name) {
                    "Search" -> config.searchConfig?.searchColorGroup?.colorForCurrentTheme(context)
                    "Settings" -> config.settingsConfig?.colorGroup?.colorForCurrentTheme(context)
                    "Notifications" -> config.notificationsConfig?.colorGroup?.colorForCurrentTheme(context)
                    "Share" -> config.shareArticleConfig?.colorGroup?.colorForCurrentTheme(context)
                    "Bookmark" -> {
                        // Bookmark is tinted by its selected or unselected colour group according
                        // to the toggle state.
                        if (toggleButtonsState[name] == true) {
                            config.bookmarkConfig?.selected?.colorGroup?.colorForCurrentTheme(context)
                        } else {
                            config.bookmarkConfig?.unselected?.colorGroup?.colorForCurrentTheme(context)
                        }
                    }
                    "Downloads" -> config.downloadsConfig?.colorGroup?.colorForCurrentTheme(context)
                    else -> null
                }
                // Names not listed in the when expression get a null tint.
                button.setTintColorFromInt(color)

                config.buttonWidth?.let { width ->
                    button.layoutParams.width = UIUtils.convertDpToPixels(context, width.toInt())
                }

                val buttonParams = (button.layoutParams as LinearLayout.LayoutParams)
                // A configured spacing is in dp. Without one, the spacing resource in pixels is
                // used.
                buttonParams.leftMargin = config.buttonSpacing?.let { spacing ->
                    UIUtils.convertDpToPixels(context, spacing.toInt())
                } ?: defaultButtonSpacing
            }
        } else {
            button.visibility = View.GONE
            button.isEnabled = false
        }
    }
    // The centred title keeps clear of the visible buttons and the back button on both sides.
    val buttonsWidth = toolButtonsFromView(topBarView).values.filter { it.visibility == View.VISIBLE }
        .sumOf { it.layoutParams.width + (it.layoutParams as LinearLayout.LayoutParams).leftMargin }
    // The title gets the same margin on both sides, so it stays centred. For example, two visible
    // buttons of width 96 with left margin 12 sum to 216. A back button of width 120 then gives
    // max(216, 120) = 216 on each side.
    val titleClearance = maxOf(buttonsWidth, if (backButtonIsVisible) backButton.layoutParams.width else 0)
    val titleView = topBarView.findViewById<TextView>(R.id.m_appbar_title)
    titleView.layoutParams = (titleView.layoutParams as FrameLayout.LayoutParams).apply { leftMargin = titleClearance; rightMargin = titleClearance }

    // Only the light variant of the background colour group is used, whatever the current theme.
    topBarConfig?.backgroundColor?.let {
        topBarView.setBackgroundColor(it.light)
    }

    // Hides the miniplayer if one can be bound. When books are not configured or the container is
    // missing, the Single errors and nothing changes.
    topBarView.miniplayerView().subscribeBy(
            onSuccess = {
                it.root.visibility = View.GONE
            },
            onError = {
                // Not an error case, nothing to do.
            }
    )

    val contentContainer = topBarView.findViewById<View>(R.id.top_bar_content_container)
    val navButtonContainerLayoutParams = topBarView.findViewById<View>(R.id.top_bar_button_container).layoutParams as FrameLayout.LayoutParams
    // Only logo mode uses logoBarHeight, converted from dp, and the configured vertical button
    // alignment. Every other mode resets the bar to wrap its content.
    if (titleMode is TopBarTitleMode.Logo) {
        topBarConfig?.logoBarHeight?.let {
            contentContainer.layoutParams.height = UIUtils.convertDpToPixels(context, it)
        }

        // With no alignment set, CENTER centres the buttons on both axes, unlike CENTER_VERTICAL.
        navButtonContainerLayoutParams.gravity =
            when (topBarConfig?.logoBarButtonAlignment) {
                TopBarButtonAlignment.TOP -> Gravity.TOP
                TopBarButtonAlignment.CENTER -> Gravity.CENTER_VERTICAL
                TopBarButtonAlignment.BOTTOM -> Gravity.BOTTOM
                null -> Gravity.CENTER
            }
    } else {
        contentContainer.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
        navButtonContainerLayoutParams.gravity = Gravity.CENTER
    }
}

/**
 * The default miniplayer config places the progress bar at the top.
 */
fun defaultMiniplayerConfig() = MiniplayerController.Config(progressBarPosition = MiniplayerController.Config.ProgressBarPosition.TOP)

/**
 * Builds a MiniplayerController on the cached binding, then for each book library controller
 * emitted switches to its audio player state stream. Each state is forwarded to the controller
 * paired with it. The caller owns the returned Disposable, and disposing it stops the updates. All
 * errors are dropped, including when books are not configured.
 */
fun ViewGroup.manageMiniplayer(): Disposable {
    return miniplayerView().map { binding ->
        MiniplayerController(binding).apply { applyConfiguration(defaultMiniplayerConfig()) }
    }.toObservable().flatMap { miniplayerController ->
        Provider.bookLibraryController.single.toObservable().flatMap { (bookLibraryController) ->
            bookLibraryController
                ?.audioPlayerGateway
                ?.state
                ?.map { miniplayerController to it }
        }
    }.subscribeBy(
        onNext = { (controller, state) ->
            controller.onPlaybackStateChanged(state)
        },
        onError = { /* ignore */ }
    )
}

/**
 * Fails when books are not configured or the view has no miniplayer container. Otherwise it
 * inflates the binding attached to the container once. Later calls reuse the cached binding, so
 * the container never gains a second copy.
 */
fun ViewGroup.miniplayerView(): Single<BooklibraryuiMiniplayerBinding> {
    return BooksGateway.hasBookLibraryControllerSingle().map {
        if (!it) {
            throw Exception("Books is not configured")
        }

        val container = findViewById<ViewGroup>(R.id.m_top_bar_miniplayer_container) ?: throw Exception("Miniplayer container not found")
        // The cache is keyed by the container view, so each top bar gets its own binding.
        BindingCache.miniplayer.getOrPut(container) {
            BooklibraryuiMiniplayerBinding.inflate(LayoutInflater.from(container.context), container, true)
        }
    }
}

/**
 * The back button is shown exactly when close is non-null. Appearance is configured before click
 * actions, and the returned group is the configured content view.
 */
fun setupTopBarInView(view: View, topBarConfig: TopBarConfig?, buttons: List<String>, titleMode: TopBarTitleMode,
                      toggleState: Map<String, Boolean> = mapOf(), callbacks: Map<String, () -> Unit> = mapOf(), close: (() -> Unit)? = null): ViewGroup {
    val tabBarContentView = view.findViewById<ViewGroup>(R.id.m_tabbar_content)
    // Tool buttons stay visible here because toolButtonsAreVisible keeps its default of true.
    configureTopBar(tabBarContentView, topBarConfig = topBarConfig, backButtonIsVisible = close != null, toolButtons = buttons, toggleButtonsState = toggleState, titleMode = titleMode)
    configureTopBarButtonsActions(tabBarContentView, topBarConfig = topBarConfig, callbacks = callbacks, close = close)
    return tabBarContentView
}

/**
 * Returns the name-to-button map in a fixed order, which is the order in which configureTopBar
 * walks the buttons. Buttons that the layout lacks are left out.
 */
fun toolButtonsFromView(view: View): Map<String, ImageButton> {
    return mutableMapOf<String, ImageButton>().apply {
        topBarButtonForId(view, "Search")?.let { this["Search"] = it }
        topBarButtonForId(view, "Notifications")?.let { this["Notifications"] = it }
        topBarButtonForId(view, "Settings")?.let { this["Settings"] = it }
        topBarButtonForId(view, "Share")?.let { this["Share"] = it }
        topBarButtonForId(view, "Bookmark")?.let { this["Bookmark"] = it }
        topBarButtonForId(view, "Downloads")?.let { this["Downloads"] = it }
    }
}

/**
 * Returns null for an unknown name, and also when the view has no button with the mapped id.
 */
fun topBarButtonForId(topBarView: View, buttonId: String): ImageButton? {
    val layoutId = when (buttonId) {
        "Search" -> R.id.m_appbar_search_button
        "Notifications" -> R.id.m_appbar_notifications_button
        "Settings" -> R.id.m_appbar_settings_button
        "Share" -> R.id.m_appbar_share_button
        "Bookmark" -> R.id.m_appbar_bookmark_button
        "Downloads" -> R.id.m_appbar_downloads_button
        else -> null
    }
    return layoutId?.let { topBarView.findViewById<ImageButton>(it) }
}
