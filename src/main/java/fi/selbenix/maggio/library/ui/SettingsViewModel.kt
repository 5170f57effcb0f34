/*
 * Builds the settings screen model as an ordered list of button groups, a storage toggle and an
 * app version row, each present only when the user profile, login state, build type or storage
 * allows it. createSettingsViewModel first asks updatedViewModelFromDynamicData whether only the
 * offline news row needs redrawing. If so, that row is rewritten inside the previous model's list
 * and its index is reported; otherwise every item builder runs again in a fixed order that becomes
 * the screen order. Button styling comes from a per-button display config keyed by id when one
 * exists, and otherwise from the theme colours in the UI configuration. Free-space checks run on
 * the file-system executor, which is why the builder suspends.
 */
package fi.selbenix.maggio.library.ui

import fi.selbenix.maggio.library.ui.view.styles.typefaceFromName
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableString
import android.text.style.UnderlineSpan
import android.util.TypedValue
import fi.selbenix.common.AlphaBuildSettings
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.common.StorageOption
import fi.selbenix.common.coroutines.withExecutorContext
import fi.selbenix.common.extensions.ifNotNullOrBlank
import fi.selbenix.common.notifications.PushNotificationsConfiguration
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.common.utils.ColorStateListBuilder
import fi.selbenix.common.utils.richieSdkGitCommitHash
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.assetpacks.typeface
import fi.selbenix.maggio.library.io.model.SettingsViewButton
import fi.selbenix.maggio.library.io.model.SettingsViewConfiguration
import fi.selbenix.maggio.library.login.LoginStateProvider
import fi.selbenix.maggio.library.news.cache.SettingsNewsCache
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.config.ButtonDisplayConfig
import fi.selbenix.maggio.library.ui.config.UiConfiguration
import fi.selbenix.maggio.library.util.LocaleContext
import fi.selbenix.maggio.library.util.UiStringHelper
import java.io.File
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Builds the debug group shown only in alpha builds. The send and show debug info buttons are
 * always present there, and the development tools button is added only when the app config carries
 * a development screen config. All three buttons borrow the "store" button styling.
 */
private fun alphaBuildItem(
    context: Context,
    localeContext: LocaleContext,
    userProfile: UserProfile,
): SettingsViewModelItem.ButtonGroup? {
    if (!AlphaBuildSettings.isAlphaBuild) {
        return null
    }

    val buttons = buildList {
        add(
            SettingsButton.SendDebugInfo(
                title = localeContext.getString(R.string.ui_send_debug_info_button),
                uiConfig = buttonUiConfig("store", context, userProfile),
                showLoadingIndicator = false,
            ),
        )

        add(
            SettingsButton.ShowDebugInfo(
                title = localeContext.getString(R.string.ui_show_debug_info_button),
                uiConfig = buttonUiConfig("store", context, userProfile),
                showLoadingIndicator = false,
            ),
        )

        if (userProfile.appConfig?.settingsDevelopmentScreenConfig != null) {
            add(
                SettingsButton.OpenDevelopmentScreen(
                    title = localeContext.getString(R.string.ui_development_tools),
                    uiConfig = buttonUiConfig("store", context, userProfile),
                    showLoadingIndicator = false,
                ),
            )
        }
    }

    return SettingsViewModelItem.ButtonGroup(
        title = localeContext.getString(R.string.ui_alpha_build_settings),
        items = buttons,
        footer = null,
        trailingButton = null,
    )
}

/**
 * Builds the version row from the package's version name, an optional SDK commit hash and the
 * legal notices label on a second line. If the package info lookup throws NameNotFoundException,
 * the error is logged and the row is left out. The row is created with no click handler.
 */
private fun appVersionItem(context: Context, localeContext: LocaleContext): SettingsViewModelItem.AppVersion? {
    return try {
        val packageInfo = AndroidVersionUtils.packageInfo(context)
        val versionName = packageInfo.versionName

        val commitHash = richieSdkGitCommitHash().ifNotNullOrBlank()
        // With no hash the text becomes empty, so the first line ends in a trailing space before
        // the newline.
        val commitHashText = if (commitHash == null) "" else "($commitHash)"

        val apiText = localeContext.getString(R.string.ui_legal_notices)
        val formattedString = SpannableString("Version $versionName $commitHashText\n$apiText")
        // The span starts one character before the label so that it also covers the newline. For
        // example, with a 30-character string and a 5-character label it covers offsets 24 to 30,
        // which is the newline plus the whole label.
        formattedString.setSpan(
            UnderlineSpan(),
            formattedString.length - apiText.length - 1,
            formattedString.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,
        )
        SettingsViewModelItem.AppVersion(text = formattedString, onClick = null)
    } catch (exception: PackageManager.NameNotFoundException) {
        Log.error(exception)
        null
    }
}

/**
 * Looks up styling for one button id in the settings display config. When no entry exists for that
 * id, or any link in the nullable chain is missing, it falls back to the theme-based styling. The
 * ids used in this file are "store", "sign_in", "register", "privacy_policy_consent" and
 * "push_notification_settings".
 */
private fun buttonUiConfig(buttonId: String, context: Context, userProfile: UserProfile): ButtonUiConfig {
    val config = userProfile.settingsViewConfiguration?.displayConfig?.buttons?.get(buttonId)
    return if (config != null) {
        buttonUiConfigFromDisplayConfig(context, config)
    } else {
        buttonUiConfigFromUiConfiguration(context, userProfile)
    }
}

/**
 * Takes font, colours and caps straight from a configured button entry. Corner radius and stroke
 * width still come from app dimension resources, so only colours, not sizes, are configurable
 * here.
 */
private fun buttonUiConfigFromDisplayConfig(
    context: Context,
    buttonDisplayConfig: ButtonDisplayConfig,
): ButtonUiConfig {
    return ButtonUiConfig(
        font = UiConfig.Font(
            typeface = typefaceFromName(buttonDisplayConfig.font.name),
            size = buttonDisplayConfig.font.size,
        ),
        textColor = ColorStateListBuilder.build {
            // Only one catch-all state is added, so a disabled button keeps the same text colour
            // as an enabled one, unlike the theme-based fallback.
            addState(
                color = buttonDisplayConfig.textColor.colorForCurrentTheme(context),
            )
        },
        background = SettingsBackgroundConfig(
            radius = context.resources.getDimension(R.dimen.m_button_corner_radius),
            color = buttonDisplayConfig.backgroundColor.colorForCurrentTheme(context),
            strokeWidth = context.resources.getDimension(R.dimen.m_button_stroke_width),
            strokeColor = buttonDisplayConfig.borderColor.colorForCurrentTheme(context),
        ),
        isAllCaps = buttonDisplayConfig.allCaps,
    )
}

/**
 * Derives button styling from the theme colour configuration. Text is never all caps, and the look
 * switches between outlined and filled depending on the button style. Every colour is resolved for
 * the current light or dark theme at the moment of the call.
 */
private fun buttonUiConfigFromUiConfiguration(context: Context, userProfile: UserProfile): ButtonUiConfig {
    val colorsConfiguration = userProfile.uiConfiguration.colorsConfiguration
    val uiConfiguration = userProfile.uiConfiguration

    val primaryButtonTextColor = colorsConfiguration.primaryButtonTextColor.colorForCurrentTheme(context)
    val primaryButtonDisabledTextColor = colorsConfiguration.primaryButtonDisabledTextColor.colorForCurrentTheme(context)
    val primaryButtonTintColor = colorsConfiguration.primaryButtonTintColor.colorForCurrentTheme(context)
    val primaryButtonBackgroundColor = colorsConfiguration.primaryButtonBackgroundColor.colorForCurrentTheme(context)
    // An outlined button has no fill of its own, so its label takes the outline's colour.
    val isOutlined = uiConfiguration.getButtonStyle(false) == 0

    return ButtonUiConfig(
        font = TypedValue().also { context.resources.getValue(R.dimen.button_default_text_size, it, true) }.run {
            UiConfig.Font(Typeface.DEFAULT, TypedValue.complexToFloat(data))
        },

        textColor = ColorStateListBuilder.build {
            // The negated enabled attribute matches disabled buttons. It is added before the
            // catch-all entry because a colour state list uses the first entry that matches, so in
            // the other order it would never apply.
            addState(-android.R.attr.state_enabled, color = primaryButtonDisabledTextColor)
            addState(color = if (isOutlined) primaryButtonTintColor else primaryButtonTextColor)
        },

        background = if (isOutlined) {
            SettingsBackgroundConfig(
                radius = context.resources.getDimension(R.dimen.m_button_corner_radius),
                color = Color.TRANSPARENT,
                strokeWidth = context.resources.getDimension(R.dimen.m_button_stroke_width),
                strokeColor = primaryButtonTintColor,
            )
        } else {
            SettingsBackgroundConfig(
                radius = context.resources.getDimension(R.dimen.m_button_corner_radius),
                color = primaryButtonBackgroundColor,
                strokeWidth = 0f,
                strokeColor = Color.TRANSPARENT,
            )
        },
        isAllCaps = false,
    )
}

/**
 * Returns either an in-place update of previousModel or a brand-new model. A new model is built
 * whenever there is no previous model, the call is not a dynamic content update, caching is
 * inactive, or no progress row exists yet. The builder calls below run in a fixed order, and any
 * of them that returns null simply leaves its section out.
 */
suspend fun createSettingsViewModel(
    context: Context,
    localeContext: LocaleContext,
    userProfile: UserProfile,
    loginStateProvider: LoginStateProvider?,
    isDynamicContentUpdate: Boolean,
    newsCacheStatus: SettingsNewsCache.CachingStatus,
    newsCacheSize: Long,
    previousModel: SettingsViewModel?,
): SettingsViewModelResult {
    val updateResult = updatedViewModelFromDynamicData(
        previousModel,
        context,
        userProfile,
        localeContext,
        isDynamicContentUpdate,
        newsCacheStatus,
        newsCacheSize,
    )
    // A non-null result means only the news row changed. The caller receives the previous model
    // together with the row index to redraw.
    if (updateResult != null) {
        return updateResult
    }

    val settingsViewConfiguration = userProfile.settingsViewConfiguration
    // Builds the shared group styling once. The storage toggle reuses it as the base for its own
    // per-toggle overrides.
    val config = defaultUiConfig(context, settingsViewConfiguration?.displayConfig, userProfile.uiConfiguration)

    // Kept mutable: later dynamic updates replace items in place
    val items = mutableListOf<SettingsViewModelItem>().apply {
        purchasesItem(context, userProfile, localeContext)?.let(::add)
        signInOrOutItem(context, userProfile, loginStateProvider, localeContext)?.let(::add)
        downloadNewsItem(context, userProfile, localeContext, newsCacheStatus, newsCacheSize)?.let(::add)
        dataStorageToggleItem(context, userProfile, localeContext, config)?.let(::add)
        pushNotificationsItem(context, userProfile, localeContext)?.let(::add)
        displaySettingsItem(context, userProfile, localeContext)?.let(::add)
        privacyPolicyConsentItem(context, userProfile)?.let(::add)
        // extraGroups yields a whole list of groups, so it is appended with addAll rather than
        // add.
        extraGroups(context, userProfile, loginStateProvider)?.let(::addAll)
        alphaBuildItem(context, localeContext, userProfile)?.let(::add)
        appVersionItem(context, localeContext)?.let(::add)
    }

    // The background colour is passed on as the raw configured value. It is not resolved for the
    // current theme here, unlike the colours inside config.
    val model = SettingsViewModel(
        items = items,
        backgroundColor = settingsViewConfiguration?.displayConfig?.colors?.background,
        config = config,
    )
    return SettingsViewModelResult.New(model)
}

/**
 * Offers the internal or external storage choice, but only when an SD card files directory exists.
 * Otherwise the lookup block yields null and the whole toggle is omitted. Both free-space strings
 * are computed on the file-system executor because they query the disk.
 */
private suspend fun dataStorageToggleItem(
    context: Context,
    userProfile: UserProfile,
    localeContext: LocaleContext,
    baseUiConfig: UiConfig,
): SettingsViewModelItem.Toggle? {
    val (internalMemoryFreeSpaceString, externalMemoryFreeSpaceString) = withExecutorContext(ExecutorPool.fsExecutor) {
        // Leaving the block with null makes the elvis operator after it return null from the
        // function, which skips both free-space queries.
        val sdCardFilesDir = StorageOption.sdCardFilesDir(context) ?: return@withExecutorContext null
        Pair(formattedFreeSpaceInGigabytes(context.filesDir), formattedFreeSpaceInGigabytes(sdCardFilesDir))
    } ?: return null

    val itemTitle = localeContext.getString(R.string.ui_data_storage_title)
    val options = listOf(
        localeContext.getString(R.string.ui_data_storage_internal),
        localeContext.getString(R.string.ui_data_storage_external),
    )
    val itemDescription = localeContext.getString(
        R.string.ui_data_storage_description,
        internalMemoryFreeSpaceString,
        externalMemoryFreeSpaceString,
    )
    // The enum ordinal is used directly as the selected option index, so the options list must
    // stay in the same order as the storage location constants, internal first and then external.
    val selectedOptionIndex = userProfile.storageLocation.ordinal
    val selectableImageType = ToggleType.STORAGE_SELECTION

    // Without a "data_storage" toggle entry, uiConfig stays null and baseUiConfig is not applied
    // to this toggle. With an entry, only the font and the selection colour replace the base
    // values.
    val uiConfig = userProfile.settingsViewConfiguration?.displayConfig?.toggles?.get("data_storage")
        ?.let { toggleConfig ->
            baseUiConfig.copy(
                font = UiConfig.Font(
                    typeface = typefaceFromName(toggleConfig.font.name),
                    size = toggleConfig.font.size,
                ),
                selectionIndicatorColor = toggleConfig.selectionColor.colorForCurrentTheme(context),
            )
        }

    return SettingsViewModelItem.Toggle(
        title = itemTitle,
        description = itemDescription,
        options = options,
        selectedIndex = selectedOptionIndex,
        toggleType = selectableImageType,
        uiConfig = uiConfig,
    )
}

/**
 * Converts free bytes to binary gigabytes with two decimals. For example, 5368709120 bytes divides
 * by 1024 three times to give "5.00". Locale.US keeps the decimal point a dot whatever the device
 * locale. Java's File.freeSpace reports 0 for a path that names no partition, which formats as
 * "0.00".
 */
private fun formattedFreeSpaceInGigabytes(file: File): String {
    val freeSpaceBytes = file.freeSpace
    val freeSpaceKilobytes = freeSpaceBytes / 1024.0
    val freeSpaceMegabytes = freeSpaceKilobytes / 1024.0
    val freeSpaceGigabytes = freeSpaceMegabytes / 1024.0

    return "%.2f".format(Locale.US, freeSpaceGigabytes)
}

/**
 * Builds group styling in which every field stays null when the matching config part is absent,
 * except font, which is always null. The corner radius is a fixed 10 in raw units, while the 2dp
 * stroke is converted to pixels for the device density. The selection colour comes from the theme
 * accent colour rather than from the display config.
 */
private fun defaultUiConfig(
    context: Context,
    displayConfig: SettingsViewConfiguration.DisplayConfig?,
    uiConfiguration: UiConfiguration?,
): UiConfig = UiConfig(
    groupTitleFont = displayConfig?.groupsTitleFont?.let { groupTitleFont ->
        UiConfig.Font(
            typeface = typefaceFromName(groupTitleFont.name),
            size = groupTitleFont.size,
        )
    },
    groupTitleTextColor = displayConfig?.colors?.groupsTitle?.colorForCurrentTheme(context),
    groupHelpTextColor = displayConfig?.colors?.helpText?.colorForCurrentTheme(context),
    background = displayConfig?.colors?.let { colors ->
        SettingsBackgroundConfig(
            radius = 10f,
            color = colors.groupsBackground.colorForCurrentTheme(context),
            strokeWidth = Helpers.convertDpToPixels(context, 2f),
            strokeColor = colors.groupsBorder.colorForCurrentTheme(context),
        )
    },
    font = null,
    selectionIndicatorColor = uiConfiguration?.colorsConfiguration?.colorAccent?.colorForCurrentTheme(context),
)

/**
 * Adds the display settings button only when zoom adjustment is allowed. The explanatory text goes
 * in the footer, and the group has no title.
 */
private fun displaySettingsItem(
    context: Context,
    userProfile: UserProfile,
    localeContext: LocaleContext,
): SettingsViewModelItem.ButtonGroup? {
    if (!userProfile.showZoomAdjustToggle()) {
        return null
    }

    return SettingsViewModelItem.ButtonGroup(
        title = null,
        items = listOf(
            SettingsButton.DisplaySettings(
                title = localeContext.getString(R.string.ui_display_settings_button_title),
                uiConfig = buttonUiConfig("store", context, userProfile),
                showLoadingIndicator = false,
            ),

        ),
        footer = localeContext.getString(R.string.ui_display_settings_description),
        trailingButton = null,
    )
}

/**
 * Builds the offline news row for the current caching state. It is public because
 * updatedViewModelFromDynamicData rebuilds just this row with it during progress updates. Its
 * buttons always use the theme-based styling and ignore any per-button display config. It returns
 * null when manual caching is not enabled.
 */
fun downloadNewsItem(
    context: Context,
    userProfile: UserProfile,
    localeContext: LocaleContext,
    newsCacheStatus: SettingsNewsCache.CachingStatus,
    newsCacheSize: Long,
): SettingsViewModelItem.ButtonGroup? {
    val newsCacheConfig = userProfile.appConfig?.newsCacheConfig?.takeIf { it.isManualCachingEnabled } ?: return null

    val itemTitle = localeContext.getString(R.string.ui_news_download_title)

    // Integer division truncates to whole binary megabytes. For example, 5500000 bytes gives 5371
    // and then 5, so anything under 1048576 bytes shows as 0.
    val size = newsCacheSize / 1024 / 1024

    val cacheSizeText = localeContext.getString(R.string.ui_news_download_cache_size, size)

    // When an explanation exists, it is placed above the size line with a blank line between them.
    // trimIndent strips the shared indentation and the leading and trailing blank lines.
    val itemDescription = newsCacheConfig.manualCachingExplanation?.let { text ->
        """
                $text

                $cacheSizeText
            """.trimIndent()
    } ?: cacheSizeText

    // Inactive and IsDeleting both show download and delete buttons, but only Inactive lets them
    // show a loading indicator. IsCaching and IsCancelling both show a single progress entry
    // wrapping a stop button, and only IsCaching lets that button show a loading indicator.
    val itemDownloadDeleteButton = when (newsCacheStatus) {
        is SettingsNewsCache.CachingStatus.Inactive -> {
            val downloadButtonText = localeContext.getString(R.string.ui_news_download_start_download)
            val downloadButton = SettingsButton.StartOfflineNewsDownload(
                title = downloadButtonText,
                uiConfig = buttonUiConfigFromUiConfiguration(context, userProfile),
                showLoadingIndicator = true,
            )

            val deleteButtonText = localeContext.getString(R.string.ui_news_download_delete_cache)
            val deleteCacheButton = SettingsButton.DeleteNewsCache(
                title = deleteButtonText,
                uiConfig = buttonUiConfigFromUiConfiguration(context, userProfile),
                showLoadingIndicator = true,
            )

            listOf(downloadButton, deleteCacheButton)
        }

        is SettingsNewsCache.CachingStatus.IsCaching -> {
            // The fraction is scaled and rounded to the nearest whole percent. For example, a
            // progress of 0.456 becomes 46.
            val progressPercent = (newsCacheStatus.progress * 100.0).roundToInt()

            val cancelCachingButton = SettingsButton.CancelNewsDownload(
                title = localeContext.getString(R.string.ui_news_download_stop),
                uiConfig = buttonUiConfigFromUiConfiguration(context, userProfile),
                showLoadingIndicator = true,
            )

            listOf(
                SettingsButtonProgress(
                    progress = progressPercent,
                    cancelButton = cancelCachingButton,
                ),
            )
        }

        is SettingsNewsCache.CachingStatus.IsCancelling -> {
            val progressPercent = (newsCacheStatus.progress * 100.0).roundToInt()

            val cancelCachingButton = SettingsButton.CancelNewsDownload(
                title = localeContext.getString(R.string.ui_news_download_stop),
                uiConfig = buttonUiConfigFromUiConfiguration(context, userProfile),
                showLoadingIndicator = false,
            )

            listOf(
                SettingsButtonProgress(
                    progress = progressPercent,
                    cancelButton = cancelCachingButton,
                ),
            )
        }

        is SettingsNewsCache.CachingStatus.IsDeleting -> {
            val downloadButtonText = localeContext.getString(R.string.ui_news_download_start_download)
            val downloadButton = SettingsButton.StartOfflineNewsDownload(
                title = downloadButtonText,
                uiConfig = buttonUiConfigFromUiConfiguration(context, userProfile),
                showLoadingIndicator = false,
            )

            val deleteButtonText = localeContext.getString(R.string.ui_news_download_delete_cache)
            val deleteCacheButton = SettingsButton.DeleteNewsCache(
                title = deleteButtonText,
                uiConfig = buttonUiConfigFromUiConfiguration(context, userProfile),
                showLoadingIndicator = false,
            )

            listOf(downloadButton, deleteCacheButton)
        }
    }

    // Only the inactive state shows the explanation. While caching, the footer shows just the
    // current size, and while cancelling or deleting it shows a status string in place of the
    // size.
    val itemCacheStatusText = when (newsCacheStatus) {
        is SettingsNewsCache.CachingStatus.Inactive -> {
            itemDescription
        }

        is SettingsNewsCache.CachingStatus.IsCaching -> {
            cacheSizeText
        }

        is SettingsNewsCache.CachingStatus.IsCancelling -> {
            localeContext.getString(R.string.ui_news_download_stopping)
        }

        is SettingsNewsCache.CachingStatus.IsDeleting -> {
            localeContext.getString(R.string.ui_news_download_deleting)
        }
    }

    return SettingsViewModelItem.ButtonGroup(
        title = itemTitle,
        items = itemDownloadDeleteButton,
        footer = itemCacheStatusText,
        trailingButton = null,
    )
}

/**
 * Turns configured extra sections into button groups. A button is dropped when it is logged-in
 * only and no user is signed in (a missing login provider counts as signed out), when its type is
 * unknown, or when the field its type needs (url, asset or urlTemplate) is null. Sections left
 * with no buttons are filtered out, so the result can be an empty list rather than null.
 */
private fun extraGroups(
    context: Context,
    userProfile: UserProfile,
    loginStateProvider: LoginStateProvider?,
): List<SettingsViewModelItem.ButtonGroup>? {
    val settingsViewConfiguration = userProfile.settingsViewConfiguration ?: return null
    val extraGroups = settingsViewConfiguration.extraGroups ?: return null
    return buildList {
        extraGroups.forEach { section ->
            val uiButtons = section.buttons.mapNotNull { button ->
                if (button.loggedInOnly && (loginStateProvider == null || !loginStateProvider.isUserLoggedIn())) {
                    return@mapNotNull null
                }
                when (button.type) {
                    SettingsViewButton.Type.EXTERNAL_URL -> {
                        SettingsButton.ExternalUrl(
                            title = button.title,
                            url = button.url ?: return@mapNotNull null,
                            uiConfig = section.buttonDisplayConfig?.let { config ->
                                buttonUiConfigFromDisplayConfig(context, config)
                            } ?: buttonUiConfigFromUiConfiguration(context, userProfile),
                            showLoadingIndicator = false,
                        )
                    }

                    SettingsViewButton.Type.HTML_ASSET -> {
                        SettingsButton.Asset(
                            title = button.title,
                            asset = button.asset ?: return@mapNotNull null,
                            uiConfig = section.buttonDisplayConfig?.let { config ->
                                buttonUiConfigFromDisplayConfig(context, config)
                            } ?: buttonUiConfigFromUiConfiguration(context, userProfile),
                            showLoadingIndicator = false,
                        )
                    }

                    SettingsViewButton.Type.DELETE_ACCOUNT -> {
                        SettingsButton.DeleteAccount(
                            title = button.title,
                            urlTemplate = button.urlTemplate ?: return@mapNotNull null,
                            uiConfig = section.buttonDisplayConfig?.let { config ->
                                buttonUiConfigFromDisplayConfig(context, config)
                            } ?: buttonUiConfigFromUiConfiguration(context, userProfile),
                            showLoadingIndicator = false,
                        )
                    }

                    SettingsViewButton.Type.UNKNOWN -> null
                }
            }

            add(
                SettingsViewModelItem.ButtonGroup(
                    title = section.title,
                    items = uiButtons,
                    footer = null,
                    trailingButton = null,
                ),
            )
        }
    }.filter { group ->
        group.items.isNotEmpty()
    }
}

/**
 * Returns true only when at least one configured topic has a name. Unnamed topics alone do not
 * justify showing the notifications group.
 */
private fun hasUserVisibleTopics(pushNotificationsConfiguration: PushNotificationsConfiguration?): Boolean {
    if (pushNotificationsConfiguration == null) {
        return false
    }
    val topics = pushNotificationsConfiguration.topics
    if (topics.isNullOrEmpty()) {
        return false
    }
    return topics.any { topic -> topic.name != null }
}

/**
 * Appears only when the app config has a consent UI config. Both the group title and the button
 * title come from that config rather than from string resources.
 */
private fun privacyPolicyConsentItem(
    context: Context,
    userProfile: UserProfile,
): SettingsViewModelItem.ButtonGroup? {
    val consentUIConfig = userProfile.appConfig?.consentUIConfig ?: return null

    return SettingsViewModelItem.ButtonGroup(
        title = consentUIConfig.title,
        items = listOf(
            SettingsButton.ManagePrivacyPolicyConsent(
                title = consentUIConfig.changeButtonTitle,
                uiConfig = buttonUiConfig("privacy_policy_consent", context, userProfile),
                showLoadingIndicator = false,
            ),
        ),
        footer = null,
        trailingButton = null,
    )
}

/**
 * Appears only when in-app purchases are enabled, and offers a single restore purchases button.
 */
private fun purchasesItem(
    context: Context,
    userProfile: UserProfile,
    localeContext: LocaleContext,
): SettingsViewModelItem.ButtonGroup? {
    if (!userProfile.isIapEnabled()) {
        return null
    }
    return SettingsViewModelItem.ButtonGroup(
        title = localeContext.getString(R.string.ui_purchases_card_title),
        items = listOf(
            SettingsButton.RestorePurchases(
                title = localeContext.getString(R.string.ui_restore_button_title),
                uiConfig = buttonUiConfig("store", context, userProfile),
                showLoadingIndicator = false,
            ),
        ),
        footer = null,
        trailingButton = null,
    )
}

/**
 * Appears only when there is at least one named push topic, and offers a single button for
 * managing notifications.
 */
private fun pushNotificationsItem(
    context: Context,
    userProfile: UserProfile,
    localeContext: LocaleContext,
): SettingsViewModelItem.ButtonGroup? {
    if (!hasUserVisibleTopics(userProfile.pushNotificationsConfiguration)) {
        return null
    }
    return SettingsViewModelItem.ButtonGroup(
        title = localeContext.getString(R.string.ui_push_notifications_title),
        items = listOf(
            SettingsButton.ManagePushNotifications(
                title = localeContext.getString(R.string.ui_manage_push_notifications),
                uiConfig = buttonUiConfig("push_notification_settings", context, userProfile),
                showLoadingIndicator = false,
            ),
        ),
        footer = null,
        trailingButton = null,
    )
}

// Zoom adjustment is offered only when enabled in the app config and the editions SDK is in use
private fun UserProfile.showZoomAdjustToggle(): Boolean {
    return appConfig?.isUserZoomAdjustEnabled == true && appConfig?.isEditionsSdkEnabled == true
}

/**
 * A signed-in user gets a group titled with their user name and a single sign-out button.
 * Otherwise the group offers sign in, plus a register button when the app config has a
 * registration URL. The whole group is omitted when login is disabled.
 */
@Suppress("ReturnCount")
private fun signInOrOutItem(
    context: Context,
    userProfile: UserProfile,
    loginStateProvider: LoginStateProvider?,
    localeContext: LocaleContext,
): SettingsViewModelItem.ButtonGroup? {
    if (!userProfile.isUserLoginEnabled()) {
        return null
    }

    // A null provider falls through to the signed-out branch.
    if (loginStateProvider != null && loginStateProvider.isUserLoggedIn()) {
        val itemTitle = loginStateProvider.getUserName()
        val signOutButtonText = localeContext.getString(R.string.ui_sign_out_button_title)
        return SettingsViewModelItem.ButtonGroup(
            title = itemTitle,
            items = listOf(
                SettingsButton.SignOut(
                    title = signOutButtonText,
                    uiConfig = buttonUiConfig("sign_in", context, userProfile),
                    showLoadingIndicator = false,
                ),
            ),
            footer = null,
            trailingButton = null,
        )
    }

    val signInButtonText = localeContext.getString(R.string.ui_sign_in_button_title)
    val itemButtons = mutableListOf<SettingsButton>(
        SettingsButton.SignIn(
            title = signInButtonText,
            uiConfig = buttonUiConfig("sign_in", context, userProfile),
            showLoadingIndicator = false,
        ),
    )

    if (userProfile.appConfig?.registrationUrl != null) {
        val registerButtonText = localeContext.getString(R.string.ui_register_button_title)
        itemButtons.add(
            SettingsButton.Register(
                title = registerButtonText,
                uiConfig = buttonUiConfig("register", context, userProfile),
                showLoadingIndicator = false,
            ),
        )
    }
    return SettingsViewModelItem.ButtonGroup(
        title = UiStringHelper.getSignInTitle(localeContext, userProfile),
        items = itemButtons,
        footer = null,
        trailingButton = null,
    )
}

/**
 * Returns null whenever a full rebuild is needed. Otherwise it rewrites the news row inside the
 * previous model's own list and returns that same model. The row is located by the shape it has
 * while caching or cancelling, so an update is possible only after a progress row has already been
 * built. For example, going from Inactive to IsCaching finds no progress row and forces a rebuild,
 * while going from IsCaching to IsDeleting replaces the progress row with the two buttons.
 */
private fun updatedViewModelFromDynamicData(
    previousModel: SettingsViewModel?,
    context: Context,
    userProfile: UserProfile,
    localeContext: LocaleContext,
    isDynamicContentUpdate: Boolean,
    newsCacheStatus: SettingsNewsCache.CachingStatus,
    newsCacheSize: Long,
): SettingsViewModelResult? {
    if (previousModel == null) {
        return null
    }
    if (!isDynamicContentUpdate) {
        return null
    }
    // An inactive status always forces a full rebuild, which brings back the full description and
    // the buttons in their idle state.
    if (newsCacheStatus is SettingsNewsCache.CachingStatus.Inactive) {
        return null
    }

    // The first ButtonGroup whose first item is a progress entry wrapping a CancelNewsDownload is
    // taken to be the news row.
    val index = previousModel.items.indexOfFirst { item ->
        if (item is SettingsViewModelItem.ButtonGroup) {
            val firstItem = item.items.firstOrNull()
            firstItem is SettingsButtonProgress && firstItem.cancelButton is SettingsButton.CancelNewsDownload
        } else {
            false
        }
    }
    if (index < 0) {
        return null
    }

    // The cast relies on the items list being the mutable list built in createSettingsViewModel.
    // Writing to it changes previousModel itself, so no new model object is created.
    val newItems = (previousModel.items as MutableList<SettingsViewModelItem>).apply {
        val updatedItem = downloadNewsItem(
            context = context,
            userProfile = userProfile,
            localeContext = localeContext,
            newsCacheStatus = newsCacheStatus,
            newsCacheSize = newsCacheSize,
        )
        if (updatedItem != null) {
            set(index, updatedItem)
        }
    }
    // The index is reported even when downloadNewsItem returned null and the row was left as it
    // was.
    return SettingsViewModelResult.Updated(
        model = previousModel,
        updatedItems = listOf(index),
    )
} // end updatedViewModelFromDynamicData
