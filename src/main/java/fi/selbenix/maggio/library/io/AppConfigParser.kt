/*
 * Reads a JSON configuration string and writes the values it finds into the fields of a mutable
 * AppConfig. Fields whose sections are absent are mostly left as they were. parse drives the whole
 * run inside one try block: colors and tab bar text styles come first, and every later section
 * runs only when a tabs_configuration array exists. Any thrown exception is logged and ends the
 * run, so sections written before the failure stay applied. Colors go through one shared resolver
 * that accepts either a single color string or a dark/light object, with fallbacks from app
 * resources or fixed defaults. Article display settings combine a per-feed object with the global
 * news object through a recursive merge in which per-feed keys win.
 */
package fi.selbenix.maggio.library.io

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import androidx.core.content.ContextCompat
import com.fasterxml.jackson.databind.ObjectMapper
import fi.selbenix.common.Log
import fi.selbenix.common.appconfig.ColorGroup
import fi.selbenix.common.appconfig.getColorString
import fi.selbenix.common.extensions.ifNotNullOrBlank
import fi.selbenix.common.extensions.optStringOrNull
import fi.selbenix.maggio.library.io.model.AppConfig
import fi.selbenix.maggio.library.io.model.EditionsErrorAssetMapping
import fi.selbenix.maggio.library.io.model.MiniplayerConfig
import fi.selbenix.maggio.library.io.model.OAuth2Config
import fi.selbenix.maggio.library.model.ArticleCloseMode
import fi.selbenix.maggio.library.model.CmpConfig
import fi.selbenix.maggio.library.model.SettingsDevelopmentScreenConfig
import fi.selbenix.maggio.library.model.SpecialTabConfig
import fi.selbenix.maggio.library.model.SpecialTabsConfiguration
import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.model.UrlContent
import fi.selbenix.maggio.library.news.ArticleViewTopBarScrollBehavior
import fi.selbenix.maggio.library.news.FeedConfig
import fi.selbenix.maggio.library.news.NewsConfig
import fi.selbenix.maggio.library.news.RemoteArticlesConfig
import fi.selbenix.maggio.library.news.configuration.NewsArticlesDisplayConfiguration
import fi.selbenix.maggio.library.news.configuration.NewsFeedMergeConfiguration
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.config.AppUiConfiguration
import fi.selbenix.maggio.library.ui.config.ArticleConfig
import fi.selbenix.maggio.library.ui.config.BottomTabBarConfiguration
import fi.selbenix.maggio.library.ui.config.ButtonConfig
import fi.selbenix.maggio.library.ui.config.CaseMode
import fi.selbenix.maggio.library.ui.config.NavigationMode
import fi.selbenix.maggio.library.ui.config.SearchConfig
import fi.selbenix.maggio.library.ui.config.SectionConfig
import fi.selbenix.maggio.library.ui.config.TitleConfig
import fi.selbenix.maggio.library.ui.config.ToggleButtonConfig
import fi.selbenix.maggio.library.ui.config.TopBarButtonAlignment
import fi.selbenix.maggio.library.ui.config.TopBarConfig
import fi.selbenix.maggio.library.ui.config.colors.AppColorConfiguration
import fi.selbenix.maggio.library.ui.config.colors.ReaderColorConfiguration
import fi.selbenix.maggio.library.ui.config.colors.TabBarColorConfiguration
import fi.selbenix.maggio.library.ui.view.styles.TextViewStyle
import fi.selbenix.maggio.library.ui.view.styles.typefaceFromName
import java.net.URL
import java.util.HashMap
import org.json.JSONArray
import org.json.JSONObject

/**
 * Apart from the Context, which is used only to resolve color resources, the parser keeps no state
 * between calls; all results go into the AppConfig passed to parse.
 */
internal class AppConfigParser(private val context: Context) {

    /**
     * Mutates appConfig in place and returns nothing; a malformed JSON string throws from the
     * JSONObject constructor and is only logged, so appConfig stays untouched in that case.
     */
    fun parse(json: String, appConfig: AppConfig) {
        try {
            val jsonRoot = JSONObject(json)

            // Colors go first because parseUIConfiguration reads the tab bar title colors from the
            // colorsConfiguration written here.
            parseColorsConfiguration(appConfig, jsonRoot)
            parseUIConfiguration(appConfig, jsonRoot)

            // A missing news object yields null, which parseNewsConfig treats as nothing to do and
            // parseTabConfigs passes on as an absent global display config.
            val jsonGlobalNewsConfig = getJSONObject("news", jsonRoot)
            // Without tabs_configuration the parse stops here. News, tabs, settings, top and
            // bottom bars, miniplayer, books, OAuth2, the error asset mapping and the development
            // screen all keep their previous values.
            val jsonTabsConfig = getJSONArray("tabs_configuration", jsonRoot) ?: return

            // Each of these steps may throw; the catch below then skips every step after it, while
            // the steps before it keep their writes.
            parseNewsConfig(appConfig, jsonGlobalNewsConfig)
            parseTabConfigs(appConfig, jsonGlobalNewsConfig, jsonTabsConfig)
            parseSettings(appConfig)
            parseUiSettings(appConfig, jsonRoot)
            parseBooksConfig(appConfig, jsonRoot)
            parseOAuth2Config(appConfig, jsonRoot)
            parseEditionsErrorAssetMapping(appConfig, jsonRoot)
            parseSettingsDevelopmentScreenConfig(appConfig, jsonRoot)
        } catch (e: Exception) {
            Log.error(e)
        }
    }

    /**
     * Runs only when parse reaches parseUiSettings; on success it replaces topBarConfig as a
     * whole, so no field of an older top bar survives.
     */
    @Throws(Exception::class)
    private fun parseTopBarConfiguration(appConfig: AppConfig, root: JSONObject) {
        // Without a top_bar object, topBarConfig keeps whatever it held; the warning only flags
        // the case where the navigation mode expects buttons.
        if (!root.has("top_bar")) {
            if (appConfig.navigationMode == NavigationMode.WITH_BUTTONS) {
                Log.warn("Navigation mode specified as with_buttons, but no top_bar config found")
            }
            return
        }

        val jsonTopBar = root.getJSONObject("top_bar")

        // Both colors fall back to the ColorGroup defaults when the key is absent or when an
        // object lacks either dark or light.
        val backgroundColor = colorGroupParser("background_color", jsonTopBar, ColorGroup.defaultBackground)
        val backButtonColors = colorGroupParser("back_button_colors", jsonTopBar, ColorGroup.defaultForeground)
        val logoIconName = jsonTopBar.optString("logo", "AppLogo-48h")
        // A missing key reads as -1, and any negative value becomes null, so 0 is the smallest
        // size kept: logo_width -5 gives null, 0 gives 0.
        val logoWidth = jsonTopBar.optInt("logo_width", -1).takeIf { it >= 0 }
        val logoHeight = jsonTopBar.optInt("logo_bar_height", -1).takeIf { it >= 0 }

        // The value is lowercased and trimmed before matching, so " Left " is compared as "left";
        // an absent or unmatched value falls back to CENTER.
        val alignmentStr = jsonTopBar.optStringOrNull("logo_bar_button_alignment")
        val buttonAlignment = alignmentStr?.let { str ->
            TopBarButtonAlignment.entries.find { it.stringValue == str.lowercase().trim() }
        } ?: TopBarButtonAlignment.CENTER

        val buttonWidth = jsonTopBar.optInt("button_width", -1).takeIf { it >= 0 }
        val buttonSpacing = jsonTopBar.optInt("button_spacing", -1).takeIf { it >= 0 }

        // Each sub-parser returns null when its object is missing or incomplete, so TopBarConfig
        // receives null for any button that is not fully configured.
        val searchConfig = parseToBarSearchConfig(jsonTopBar)
        val settingsButtonConfig = parseTopBarButtonConfig("settings", jsonTopBar)
        val notificationsButtonConfig = parseTopBarButtonConfig("notifications", jsonTopBar)
        val shareButtonConfig = parseTopBarButtonConfig("share", jsonTopBar)
        // Bookmark is the one toggle button and needs both its selected and unselected states.
        val bookmarkButtonConfig = parseTopBarToggleButtonConfig("bookmark", jsonTopBar)
        val actionsMenuButtonConfig = parseTopBarButtonConfig("actions_menu", jsonTopBar)
        val podcastButtonConfig = parseTopBarButtonConfig("podcast", jsonTopBar)
        val titleConfig = parseTitleConfig(jsonTopBar)

        appConfig.topBarConfig = TopBarConfig(
            backButtonColors, backgroundColor,
            logoIconName, logoWidth, logoHeight, buttonAlignment, buttonWidth, buttonSpacing,
            searchConfig, settingsButtonConfig, notificationsButtonConfig, shareButtonConfig, bookmarkButtonConfig,
            actionsMenuButtonConfig, podcastButtonConfig, titleConfig
        )
    }

    @Throws(Exception::class)
    private fun parseTitleConfig(jsonTopBar: JSONObject): TitleConfig? {
        val jsonTitle = jsonTopBar.optJSONObject("title") ?: return null
        // optString yields an empty string for a missing key, which is replaced by "default".
        val font = jsonTitle.optString("font").let { if (it.isNullOrEmpty()) "default" else it }
        val size = jsonTitle.optInt("size", 16)
        // Colors are mandatory: without a resolvable colors entry the whole title config is
        // dropped, even if font and size are given.
        val colors = colorGroupParser("colors", jsonTitle) ?: return null
        // optString returns an empty string when case is missing, so an absent case key ends up as
        // PASS_THROUGH through parseCase, just like an absent article or section object.
        val articleCase = jsonTitle.optJSONObject("article")?.optString("case") ?: "passthrough"
        val sectionCase = jsonTitle.optJSONObject("section")?.optString("case") ?: "passthrough"
        return TitleConfig(font, size, colors, ArticleConfig(parseCase(articleCase)), SectionConfig(parseCase(sectionCase)))
    }

    /**
     * Only the exact lowercase string "upper" selects UPPER; "UPPER", "lower", an empty string or
     * null all give PASS_THROUGH.
     */
    private fun parseCase(s: String?): CaseMode = if (s == "upper") CaseMode.UPPER else CaseMode.PASS_THROUGH

    @Throws(Exception::class)
    private fun parseToBarSearchConfig(jsonTopBar: JSONObject): SearchConfig? {
        // A search config needs icon, search_base_url and icon_colors together; if any one is
        // missing, the result is null.
        val jsonSearch = jsonTopBar.optJSONObject("search") ?: return null
        val icon = jsonSearch.optString("icon")
        val searchBaseUrl = jsonSearch.optString("search_base_url")
        val colors = colorGroupParser("icon_colors", jsonSearch) ?: return null
        // An empty icon or base url counts as missing, so a key present with the value "" also
        // yields null.
        return if (!icon.isNullOrEmpty() && !searchBaseUrl.isNullOrEmpty()) {
            SearchConfig(icon, searchBaseUrl, colors)
        } else {
            null
        }
    }

    @Throws(Exception::class)
    private fun parseTopBarToggleButtonConfig(button: String, jsonButton: JSONObject): ToggleButtonConfig? {
        // The toggle object nests two ordinary button configs under selected and unselected; if
        // either fails, the whole toggle is null rather than half configured.
        val jsonConfig = jsonButton.optJSONObject(button) ?: return null
        val selectedConfig = parseTopBarButtonConfig("selected", jsonConfig) ?: return null
        val unselectedConfig = parseTopBarButtonConfig("unselected", jsonConfig) ?: return null
        return ToggleButtonConfig(selectedConfig, unselectedConfig)
    }

    @Throws(Exception::class)
    private fun parseTopBarButtonConfig(button: String, jsonButton: JSONObject): ButtonConfig? {
        // button names the nested object; for example "share" reads top_bar.share.icon and
        // top_bar.share.icon_colors.
        val jsonConfig = jsonButton.optJSONObject(button) ?: return null
        val icon = jsonConfig.optString("icon")
        val colors = colorGroupParser("icon_colors", jsonConfig) ?: return null
        // An empty or missing icon drops the button even when its colors parsed.
        return if (!icon.isNullOrEmpty()) ButtonConfig(icon, colors) else null
    }

    @Throws(Exception::class)
    private fun parseBottomTabBarConfiguration(appConfig: AppConfig, root: JSONObject) {
        // Unlike the top bar, a missing bottom tab bar section resets the field to the default
        // configuration instead of keeping the old value.
        if (!root.has("bottom_tab_bar_configuration")) {
            appConfig.bottomTabBarConfiguration = BottomTabBarConfiguration.defaultConfig()
            return
        }

        val jsonTabBar = root.getJSONObject("bottom_tab_bar_configuration")

        // These color parsers have no fallback, so each missing or incomplete color reaches
        // BottomTabBarConfiguration as null.
        val backgroundColor = colorGroupParser("background_color", jsonTabBar)
        val activeIconColor = colorGroupParser("active_icon_color", jsonTabBar)
        val inactiveIconColor = colorGroupParser("inactive_icon_color", jsonTabBar)
        val fontName = jsonTabBar.optString("font_name").ifNotNullOrBlank()
        // A missing key gives null; a value that getDouble cannot read as a number throws and
        // aborts the rest of parse.
        val fontSize = if (jsonTabBar.has("font_size")) jsonTabBar.getDouble("font_size") else null
        val separatorColor = colorGroupParser("separator_color", jsonTabBar)
        // hide_titles defaults to false when it is absent or cannot be read as a boolean.
        val hideTitles = jsonTabBar.optBoolean("hide_titles", false)

        appConfig.bottomTabBarConfiguration = BottomTabBarConfiguration(
            backgroundColor,
            activeIconColor,
            inactiveIconColor,
            fontName,
            fontSize?.toFloat(),
            separatorColor,
            hideTitles,
        )
    }

    @Throws(Exception::class)
    private fun parseMiniplayerConfiguration(appConfig: AppConfig, root: JSONObject) {
        // A missing miniplayer object keeps the previous miniplayerConfig; inside it each of the
        // four colors is optional and becomes null when absent.
        val jsonMiniplayer = root.optJSONObject("miniplayer") ?: return
        appConfig.miniplayerConfig = MiniplayerConfig(
            colorGroupParser("background_color", jsonMiniplayer),
            colorGroupParser("tint_color", jsonMiniplayer),
            colorGroupParser("progress_color", jsonMiniplayer),
            colorGroupParser("progress_bar_color", jsonMiniplayer),
        )
    }

    @Throws(Exception::class)
    private fun parseUiSettings(appConfig: AppConfig, root: JSONObject) {
        // The top bar may throw before the bottom bar and miniplayer run, and in that case those
        // two are left untouched.
        parseTopBarConfiguration(appConfig, root)
        parseBottomTabBarConfiguration(appConfig, root)
        parseMiniplayerConfiguration(appConfig, root)
    }

    /**
     * Always replaces colorsConfiguration in full when it finishes; every color has a fallback, so
     * a missing key never blocks it, but any thrown exception keeps the old configuration.
     */
    @Throws(Exception::class)
    private fun parseColorsConfiguration(appConfig: AppConfig, root: JSONObject) {
        // Each key may hold a color string or a dark/light object; when it is absent, the fallback
        // is a resource color resolved through the Context, or transparent, wrapped in a
        // single-value ColorGroup.
        val newsTitleColor = getColorWithFallBack("news_title_color", root, ContextCompat.getColor(context, R.color.m_latest_issues_news_title_color))
        val libraryTintColor = getColorWithFallBack("library_tint_color", root, ContextCompat.getColor(context, R.color.m_default_color_accent))
        val newsBackgroundColor = getColorWithFallBack("news_background_color", root, Color.TRANSPARENT)
        val thumbnailTitleColor = getColorWithFallBack("thumbnail_title_color", root, ContextCompat.getColor(context, R.color.m_main_latest_issues_issue_title_color))
        val libraryBackgroundColor = getColorWithFallBack("library_background_color", root, ContextCompat.getColor(context, R.color.m_window_bg_color))
        val productBackgroundColor = getColorWithFallBack("product_background_color", root, Color.TRANSPARENT)
        val primaryButtonTextColor = getColorWithFallBack("primary_button_text_color", root, ContextCompat.getColor(context, R.color.m_button_text))
        val primaryButtonBackgroundTintColor = getColorWithFallBack("primary_button_tint_color", root, ContextCompat.getColor(context, R.color.m_button_background))
        val purchaseButtonTextColor = getColorWithFallBack("purchase_button_text_color", root, ContextCompat.getColor(context, R.color.m_special_button_text))
        val purchaseButtonBackgroundTintColor = getColorWithFallBack("purchase_button_tint_color", root, ContextCompat.getColor(context, R.color.m_special_button_background))
        val mainIssuesBackgroundColor = getColorWithFallBack("main_issues_background_color", root, ContextCompat.getColor(context, R.color.m_main_latest_issues_gradient_background_2))
        val secondaryIssuesTitleColor = getColorWithFallBack("secondary_issues_title_color", root, ContextCompat.getColor(context, R.color.m_secondary_latest_issues_title_color))
        val issueDetailBackgroundColor = getColorWithFallBack("issue_detail_background_color", root, Color.TRANSPARENT)
        val primaryButtonBackgroundColor = getColorWithFallBack("primary_button_background_color", root, Color.TRANSPARENT)
        val purchaseButtonBackgroundColor = getColorWithFallBack("purchase_button_background_color", root, Color.TRANSPARENT)
        val secondaryIssuesBackgroundColor = getColorWithFallBack("secondary_issues_background_color", root, Color.TRANSPARENT)
        val primaryButtonDisabledTextColor = getColorWithFallBack("primary_button_disabled_text_color", root, ContextCompat.getColor(context, R.color.m_button_text_disabled))
        val purchaseButtonDisabledTextColor = getColorWithFallBack("purchase_button_disabled_text_color", root, ContextCompat.getColor(context, R.color.m_special_button_text))
        val librarySegmentedControlTintColor = getColorWithFallBack("library_segmented_control_tint_color", root, ContextCompat.getColor(context, R.color.m_default_color_accent))
        val primaryButtonHighlightedTextColor = getColorWithFallBack("primary_button_highlighted_text_color", root, ContextCompat.getColor(context, R.color.m_button_text))
        val purchaseButtonHighlightedTextColor = getColorWithFallBack("purchase_button_highlighted_text_color", root, ContextCompat.getColor(context, R.color.m_special_button_text))

        // The background fallback is built directly as a ColorGroup from a resource color; an
        // object here lacking dark or light also resolves to it.
        val tabBarBackgroundColor =
            colorGroupParser(
                "tab_bar_background_color",
                root,
                ColorGroup(ContextCompat.getColor(context, R.color.m_tab_bar_background)),
            )
        val tabBarTintColor = getColorWithFallBack("tab_bar_tint_color", root, ContextCompat.getColor(context, R.color.m_tab_bar_title))
        val tabBarSelectionViewColor = getColorWithFallBack("tab_bar_selection_view_color", root, ContextCompat.getColor(context, R.color.m_tab_bar_indicator))
        val tabBarSelectedItemTitleColor = getColorWithFallBack("tab_bar_selected_item_title_color", root, ContextCompat.getColor(context, R.color.m_tab_bar_title))
        val tabBarSelectedItemTintColor = getColorWithFallBack("tab_bar_selected_item_tint_color", root, ContextCompat.getColor(context, R.color.m_tab_bar_indicator))
        val tabBarUnselectedItemTintColor = getColorWithFallBack("tab_bar_unselected_item_tint_color", root, ContextCompat.getColor(context, R.color.m_tab_bar_title_unselected))
        val tabBarUnselectedItemTitleColor = getColorWithFallBack("tab_bar_unselected_item_title_color", root, ContextCompat.getColor(context, R.color.m_tab_bar_title_unselected))
        val tabBarSelectionViewBackgroundColor = getColorWithFallBack("tab_bar_selection_view_background_color", root, Color.TRANSPARENT)

        val mainIssuesBackgroundGradientColors: MutableList<Int> = ArrayList()
        // Gradient entries are read as plain strings and get a "#" prepended, so "1A2B3C" becomes
        // "#1A2B3C" and entries must omit the hash. parseColor throws on any string it cannot
        // read, which aborts parse.
        if (root.has("main_issues_background_gradient_colors")) {
            val backgroundGradientJsonArray: JSONArray? = getJSONArray("main_issues_background_gradient_colors", root)
            val backgroundGradientJsonArrayLength = backgroundGradientJsonArray?.length() ?: 0

            for (jsonArrayIndex in 0 until backgroundGradientJsonArrayLength) {
                val colorString = "#" + backgroundGradientJsonArray?.getString(jsonArrayIndex)
                mainIssuesBackgroundGradientColors += Color.parseColor(colorString)
            }
        } else {
            // With no gradient key, the list holds one transparent color; an empty array in the
            // JSON gives an empty list instead.
            mainIssuesBackgroundGradientColors += Color.TRANSPARENT
        }

        val tabBarColorConfiguration = TabBarColorConfiguration(
            tabBarBackgroundColor,
            tabBarTintColor,
            tabBarSelectionViewColor,
            tabBarSelectedItemTitleColor,
            tabBarSelectedItemTintColor,
            tabBarUnselectedItemTintColor,
            tabBarUnselectedItemTitleColor,
            tabBarSelectionViewBackgroundColor,
        )

        // Reader colors come from their own maggio_reader object, separate from the flat color
        // keys above.
        val readerColorConfiguration = parseReaderColorsConfiguration(root)

        // The constructor is positional and many neighbouring arguments share the ColorGroup type,
        // so a swapped argument still compiles; the order must match AppColorConfiguration's
        // parameters exactly.
        appConfig.colorsConfiguration = AppColorConfiguration(
            newsTitleColor, libraryTintColor, newsBackgroundColor, thumbnailTitleColor, libraryBackgroundColor,
            productBackgroundColor, primaryButtonTextColor, primaryButtonBackgroundTintColor, purchaseButtonTextColor,
            purchaseButtonBackgroundTintColor, mainIssuesBackgroundColor, secondaryIssuesTitleColor,
            issueDetailBackgroundColor, primaryButtonBackgroundColor, purchaseButtonBackgroundColor,
            secondaryIssuesBackgroundColor, primaryButtonDisabledTextColor, purchaseButtonDisabledTextColor,
            librarySegmentedControlTintColor, primaryButtonHighlightedTextColor, purchaseButtonHighlightedTextColor,
            mainIssuesBackgroundGradientColors.toIntArray(), tabBarColorConfiguration, readerColorConfiguration,
        )
    }

    @Throws(Exception::class)
    private fun parseReaderColorsConfiguration(root: JSONObject): ReaderColorConfiguration {
        val defaultSpreadTintColor =
            ColorGroup(ContextCompat.getColor(context, R.color.m_spread_selection_frame_color))
        // The tint is read only from maggio_reader.active_spread_tint_color; a missing object or
        // key gives the resource default.
        val spreadTintColor = if (root.has("maggio_reader")) {
            val jsonMaggioReaderConfig = root.getJSONObject("maggio_reader")
            if (jsonMaggioReaderConfig.has("active_spread_tint_color")) {
                getColorWithFallBack(
                    "active_spread_tint_color",
                    jsonMaggioReaderConfig,
                    ContextCompat.getColor(context, R.color.m_spread_selection_frame_color),
                )
            } else {
                defaultSpreadTintColor
            }
        } else {
            defaultSpreadTintColor
        }
        return ReaderColorConfiguration(spreadTintColor)
    }

    /**
     * A missing news object leaves newsConfig unchanged.
     */
    private fun parseNewsConfig(appConfig: AppConfig, jsonGlobalNewsConfig: JSONObject?) {
        if (jsonGlobalNewsConfig == null) {
            return
        }

        // Remote articles exist only when articles_base_url is present; the URL constructor throws
        // on a malformed value, which ends the whole parse.
        val remoteArticlesConfig = if (jsonGlobalNewsConfig.has("articles_base_url")) {
            val articlesBaseUrlStr = jsonGlobalNewsConfig.getString("articles_base_url")
            val articlesBaseUrl = URL(articlesBaseUrlStr)
            // Passing null as the feed config means only keys of the global news object shape this
            // display config.
            var displayConfig = parseArticlesDisplayConfig(null, jsonGlobalNewsConfig)

            val defaultBackgroundColor =
                ColorGroup(Color.parseColor("#000000"), Color.parseColor("#FFFFFF"))
            val defaultTintColor = ColorGroup(Color.parseColor("#FFFFFF"), Color.parseColor("#000000"))
            val defaultForegroundColor =
                ColorGroup(Color.parseColor("#B5B5B5"), Color.parseColor("#4A4A4A"))
            val defaultDividerColor = ColorGroup(Color.parseColor("#141414"), Color.parseColor("#EBEBEB"))

            // When default_browser_colors exists, its four colors replace those just parsed. A key
            // missing there falls back to the fixed defaults above, not to the value already
            // parsed from the global object. All other display fields are copied across unchanged.
            if (jsonGlobalNewsConfig.has("default_browser_colors")) {
                val jsonDefaultBrowserColors =
                    jsonGlobalNewsConfig.getJSONObject("default_browser_colors")

                val backgroundColor =
                    colorGroupParser("article_browser_background_color", jsonDefaultBrowserColors, defaultBackgroundColor)
                val tintColor =
                    colorGroupParser("article_browser_tint_color", jsonDefaultBrowserColors, defaultTintColor)
                val foregroundColor =
                    colorGroupParser("article_browser_foreground_color", jsonDefaultBrowserColors, defaultForegroundColor)
                val dividerColor =
                    colorGroupParser("article_browser_divider_color", jsonDefaultBrowserColors, defaultDividerColor)
                displayConfig = NewsArticlesDisplayConfiguration(
                    backgroundColor,
                    tintColor,
                    foregroundColor,
                    dividerColor,
                    displayConfig.showArticleCounter,
                    displayConfig.paymeterBackgroundColor,
                    displayConfig.paymeterTextColor,
                    displayConfig.articleCloseModeRawValue,
                    displayConfig.allowWebViewUserZoom,
                    displayConfig.ignoreSystemTextSize,
                )
            }

            RemoteArticlesConfig(articlesBaseUrl, displayConfig)
        } else {
            null
        }

        val universalLinkParserJavaScript = jsonGlobalNewsConfig.optString("universal_link_parser_js").ifNotNullOrBlank()
        val feedFilterFunction = jsonGlobalNewsConfig.optString("feed_filter_function").ifNotNullOrBlank()
        // news_feed_config may be absent; parseFeedConfig accepts null and then uses only its
        // fixed defaults.
        val newsFeedConfig = parseFeedConfig(jsonGlobalNewsConfig.optJSONObject("news_feed_config"))
        val sectionBaseUrl = jsonGlobalNewsConfig.optString("section_base_url").ifNotNullOrBlank()
        // optString never returns null here, so a missing key reaches parse as an empty string.
        val articleViewTopBarScrollBehavior =
            ArticleViewTopBarScrollBehavior.parse(
                jsonGlobalNewsConfig.optString("article_view_top_bar_scroll_behavior"),
            )

        // asjs is passed exactly as read, as an empty string when the key is missing.
        appConfig.newsConfig = NewsConfig(
            articleViewTopBarScrollBehavior,
            jsonGlobalNewsConfig.optString("asjs"),
            remoteArticlesConfig,
            universalLinkParserJavaScript,
            feedFilterFunction,
            newsFeedConfig,
            sectionBaseUrl,
        )
    }

    private fun parseTabConfigs(appConfig: AppConfig, jsonGlobalNewsConfig: JSONObject?, jsonTabsConfig: JSONArray) {
        // tabConfigurations must already be set before parse; if it is null, the !! throws, parse
        // logs it, and the remaining sections are skipped.
        val originalTabConfigurations = appConfig.tabConfigurations!!

        // Tabs are paired with JSON entries by position among the non-special tabs: the first
        // non-special tab reads jsonTabsConfig[0], the second reads [1], and so on. getJSONObject
        // throws if the array is shorter than that list.
        val configurationsWithoutSpecialTabs = originalTabConfigurations.filter { !isSpecialTab(it.name) }
        configurationsWithoutSpecialTabs.forEachIndexed { index, newsConfiguration ->
            val tabConfigJson = jsonTabsConfig.getJSONObject(index)
            // Only tabs that already carry a newsFeedConfig get a display config; a tab entry
            // without news_feed_config gets one built from the global news object alone.
            if (newsConfiguration.newsFeedConfig != null) {
                val jsonNewsFeedConfig = getJSONObject("news_feed_config", tabConfigJson)
                newsConfiguration.newsFeedConfig?.articlesDisplayConfiguration =
                    parseArticlesDisplayConfig(jsonNewsFeedConfig, jsonGlobalNewsConfig)
            }

            // UrlContent.parse receives the whole tab object, not just its url_content value.
            if (tabConfigJson.has("url_content")) {
                newsConfiguration.urlContent = UrlContent.parse(tabConfigJson)
            }
        }
        // Special tabs are removed from tabConfigurations here; from then on they are described
        // only by specialTabsConfiguration.
        appConfig.tabConfigurations = configurationsWithoutSpecialTabs.toTypedArray()

        val specialTabsConfigurations = originalTabConfigurations.filter { isSpecialTab(it.name) }
        // A special tab that does not appear keeps a config with a null title; if a name appears
        // twice, the later one wins.
        var bookmarksConfig = SpecialTabConfig(null)
        var downloadsConfig = SpecialTabConfig(null)
        var settingsConfig = SpecialTabConfig(null)
        specialTabsConfigurations.forEach {
            when (it.name) {
                "_downloads_" -> downloadsConfig = SpecialTabConfig(it.title, it.pinning)
                "_bookmarks_" -> bookmarksConfig = SpecialTabConfig(it.title, it.pinning)
                "_settings_" -> settingsConfig = SpecialTabConfig(it.title, it.pinning)
            }
        }
        appConfig.specialTabsConfiguration = SpecialTabsConfiguration(bookmarksConfig, downloadsConfig, settingsConfig)
    }

    /**
     * jsonNewsFeedConfig is a tab's own feed object and jsonGlobalArticleDisplayConfig the global
     * news object; either may be null.
     */
    @Throws(Exception::class)
    private fun parseArticlesDisplayConfig(
        jsonNewsFeedConfig: JSONObject?,
        jsonGlobalArticleDisplayConfig: JSONObject?,
    ): NewsArticlesDisplayConfiguration {
        // These fixed colors are the same constants used as defaults in parseNewsConfig and
        // parseFeedConfig.
        var backgroundColor = ColorGroup(Color.parseColor("#000000"), Color.parseColor("#FFFFFF"))
        var tintColor = ColorGroup(Color.parseColor("#FFFFFF"), Color.parseColor("#000000"))
        var foregroundColor = ColorGroup(Color.parseColor("#B5B5B5"), Color.parseColor("#4A4A4A"))
        var dividerColor = ColorGroup(Color.parseColor("#141414"), Color.parseColor("#EBEBEB"))
        var showArticleCounter = false
        var articleCloseMode: String = ArticleCloseMode.CLOSE_BUTTON.value

        var paymeterBackgroundColor = ColorGroup(ContextCompat.getColor(context, R.color.m_paywall_meter_strip_background))
        var paymeterTextColor = ColorGroup(ContextCompat.getColor(context, R.color.m_paywall_meter_strip_text))
        var allowWebViewUserZoom = false
        var ignoreSystemTextSize = false

        // Per-feed keys override global ones; when both are null, only the defaults above apply.
        val jsonArticleDisplayConfig =
            mergeJSONDict(jsonNewsFeedConfig, jsonGlobalArticleDisplayConfig)

        // Colors are read twice: first from the merged object's top level, then from its
        // article_display object, which wins when both are present.
        if (jsonArticleDisplayConfig != null) {
            backgroundColor =
                colorGroupParser("article_browser_background_color", jsonArticleDisplayConfig, backgroundColor)
            tintColor =
                colorGroupParser("article_browser_tint_color", jsonArticleDisplayConfig, tintColor)
            foregroundColor =
                colorGroupParser("article_browser_foreground_color", jsonArticleDisplayConfig, foregroundColor)
            dividerColor =
                colorGroupParser("article_browser_divider_color", jsonArticleDisplayConfig, dividerColor)

            // Because the merge is recursive, article_display can combine keys from both sources:
            // a feed that sets only show_article_counter still inherits the global
            // article_close_mode.
            if (jsonArticleDisplayConfig.has("article_display")) {
                val jsonArticleDisplay =
                    jsonArticleDisplayConfig.getJSONObject("article_display")

                // The stored mode is the enum's value, not the raw text, and the text is
                // uppercased before lookup, so "close_button" selects CLOSE_BUTTON. A name with no
                // matching constant throws inside valueOf, is logged, and the mode stays at
                // CLOSE_BUTTON.
                if (jsonArticleDisplay.has("article_close_mode")) {
                    val articleCloseModeStr = jsonArticleDisplay.getString("article_close_mode")
                    try {
                        articleCloseMode =
                            ArticleCloseMode.valueOf(articleCloseModeStr.uppercase()).value
                    } catch (e: Exception) {
                        Log.warn("article_close_mode = $articleCloseModeStr not supported")
                    }
                }

                // getBoolean throws for a value it cannot read as a boolean, which aborts the
                // whole parse; the optBoolean reads below fall back to false instead.
                showArticleCounter = if (jsonArticleDisplay.has("show_article_counter")) {
                    jsonArticleDisplay.getBoolean("show_article_counter")
                } else {
                    false
                }
                allowWebViewUserZoom = jsonArticleDisplay.optBoolean("webview_allow_user_zoom", false)
                ignoreSystemTextSize = jsonArticleDisplay.optBoolean("android_ignore_system_text_size", false)

                // Paymeter colors use the ColorGroup overload, so their fallback is the resource
                // default set above.
                paymeterBackgroundColor =
                    getColorWithFallBack("paymeter_background_color", jsonArticleDisplay, paymeterBackgroundColor)
                paymeterTextColor = getColorWithFallBack("paymeter_text_color", jsonArticleDisplay, paymeterTextColor)

                backgroundColor =
                    colorGroupParser("article_browser_background_color", jsonArticleDisplay, backgroundColor)
                tintColor =
                    colorGroupParser("article_browser_tint_color", jsonArticleDisplay, tintColor)
                foregroundColor =
                    colorGroupParser("article_browser_foreground_color", jsonArticleDisplay, foregroundColor)
                dividerColor =
                    colorGroupParser("article_browser_divider_color", jsonArticleDisplay, dividerColor)
            }
        }

        return NewsArticlesDisplayConfiguration(
            backgroundColor,
            tintColor,
            foregroundColor,
            dividerColor,
            showArticleCounter,
            paymeterBackgroundColor,
            paymeterTextColor,
            articleCloseMode,
            allowWebViewUserZoom,
            ignoreSystemTextSize,
        )
    }

    /**
     * A font name wins over a weight. With neither, or with a weight not listed, such as "medium",
     * the result is a regular sans-serif typeface. Only "bold" uses a bold style; thin and light
     * select a font family instead.
     */
    private fun typefaceWith(name: String?, weight: String?): Typeface {
        if (name != null) {
            return typefaceFromName(name)
        } else if (weight != null) {
            return when (weight) {
                "bold" -> Typeface.create("sans-serif", Typeface.BOLD)
                "thin" -> Typeface.create("sans-serif-thin", Typeface.NORMAL)
                "light" -> Typeface.create("sans-serif-light", Typeface.NORMAL)
                "regular" -> Typeface.create("sans-serif-regular", Typeface.NORMAL)
                else -> Typeface.create("sans-serif-regular", Typeface.NORMAL)
            }
        }
        return Typeface.create("sans-serif-regular", Typeface.NORMAL)
    }

    /**
     * Builds a feed config from jsonNewsFeedConfig alone, which may be null. Unlike
     * parseArticlesDisplayConfig, only the four browser colors are read; every other display field
     * is fixed.
     */
    private fun parseFeedConfig(jsonNewsFeedConfig: JSONObject?): FeedConfig {
        val analyticsData = jsonNewsFeedConfig?.optJSONObject("analyticsData")
        val objectMapper = ObjectMapper()

        // When analyticsData is null, its toString gives "null", Jackson reads that as null, and
        // the as? cast leaves the empty map.
        var analytics: Map<*, *> = emptyMap<String, Any>()
        try {
            analytics = (objectMapper.readValue(analyticsData.toString(), HashMap::class.java) as? Map<*, *>) ?: emptyMap<String, Any>()
        } catch (e: Exception) {
            // Malformed analytics data leaves the map empty
        }

        val backgroundColor = colorGroupParser("article_browser_background_color", jsonNewsFeedConfig, ColorGroup(Color.parseColor("#000000"), Color.parseColor("#FFFFFF")))
        val tintColor = colorGroupParser("article_browser_tint_color", jsonNewsFeedConfig, ColorGroup(Color.parseColor("#FFFFFF"), Color.parseColor("#000000")))
        val foregroundColor = colorGroupParser("article_browser_foreground_color", jsonNewsFeedConfig, ColorGroup(Color.parseColor("#B5B5B5"), Color.parseColor("#4A4A4A")))
        val dividerColor = colorGroupParser("article_browser_divider_color", jsonNewsFeedConfig, ColorGroup(Color.parseColor("#141414"), Color.parseColor("#EBEBEB")))

        val newsFeedDisplayConfiguration = NewsArticlesDisplayConfiguration(
            backgroundColor, tintColor, foregroundColor, dividerColor, false, ColorGroup(ContextCompat.getColor(context, R.color.m_paywall_meter_strip_background)), ColorGroup(ContextCompat.getColor(context, R.color.m_paywall_meter_strip_text)), "close_button", false, false,
        )

        var merge: NewsFeedMergeConfiguration? = null
        try {
            // A missing merge object is read as "{}", so merge gets a default-built instance
            // rather than null; only a Jackson failure leaves it null.
            val mergeJson = jsonNewsFeedConfig?.optJSONObject("merge")?.toString() ?: "{}"
            merge = objectMapper.readValue(mergeJson, NewsFeedMergeConfiguration::class.java)
        } catch (e: Exception) {
            // Malformed merge configuration leaves it unset
        }

        // The unchecked cast relies on JSON object keys always being strings.
        @Suppress("UNCHECKED_CAST")
        return FeedConfig(analytics as Map<String, Any>, newsFeedDisplayConfiguration, merge, emptySet())
    }

    /**
     * Reads flat root keys for tab bar spacing and title fonts, and combines them with the title
     * colors already parsed.
     */
    @Throws(Exception::class)
    private fun parseUIConfiguration(appConfig: AppConfig, root: JSONObject) {
        // Defaults apply when a key is missing or not numeric: 2 for the selection view height, 20
        // for each padding, and 18.0 for both title font sizes.
        val tabBarSelectionViewHeight = root.optInt("tab_bar_selection_view_height", 2)
        val tabBarTopPadding = root.optInt("tab_bar_view_top_padding", 20)
        val tabBarBottomPadding = root.optInt("tab_bar_view_bottom_padding", 20)

        // Selected item style properties
        val selectedFontName = root.optString("tab_bar_selected_item_title_font_name").ifNotNullOrBlank()
        val selectedFontSize = root.optDouble("tab_bar_selected_item_title_font_size", 18.0).toFloat()
        val selectedFontWeight = root.optString("tab_bar_selected_item_title_font_weight").ifNotNullOrBlank()

        // Unselected item style properties
        val unselectedFontName = root.optString("tab_bar_unselected_item_title_font_name").ifNotNullOrBlank()
        val unselectedFontSize = root.optDouble("tab_bar_unselected_item_title_font_size", 18.0).toFloat()
        val unselectedFontWeight = root.optString("tab_bar_unselected_item_title_font_weight").ifNotNullOrBlank()

        // Reads the colors written earlier in parse by parseColorsConfiguration; ColorGroup(0) is
        // used only if they are absent.
        val selectedItemTitleColor = appConfig.colorsConfiguration?.tabBarColorConfiguration?.tabBarSelectedItemTitleColor ?: ColorGroup(0)
        // The typeface is passed as a lambda, so typefaceWith runs when TextViewStyle invokes it,
        // not during parsing.
        val selectedStyle = TextViewStyle(
            { typefaceWith(selectedFontName, selectedFontWeight) },
            selectedFontSize,
            selectedItemTitleColor,
        )

        val unselectedItemTitleColor = appConfig.colorsConfiguration?.tabBarColorConfiguration?.tabBarUnselectedItemTitleColor ?: ColorGroup(0)
        val unselectedStyle = TextViewStyle(
            { typefaceWith(unselectedFontName, unselectedFontWeight) },
            unselectedFontSize,
            unselectedItemTitleColor,
        )

        appConfig.appUiConfiguration = AppUiConfiguration(tabBarSelectionViewHeight, tabBarTopPadding, tabBarBottomPadding, selectedStyle, unselectedStyle)
    }

    @Throws(Exception::class)
    private fun parseEditionsErrorAssetMapping(appConfig: AppConfig, root: JSONObject) {
        // An absent mapping keeps the previous value; reading the object itself is left to
        // EditionsErrorAssetMapping.parse.
        val jsonEditionsErrorMapping = root.optJSONObject("editions_error_asset_mapping") ?: return
        appConfig.editionsErrorAssetMapping = EditionsErrorAssetMapping.parse(jsonEditionsErrorMapping)
    }

    /** Items of type "text" show their script's value, those of type "button" run it when tapped. */
    @Throws(Exception::class)
    private fun parseSettingsDevelopmentScreenConfig(appConfig: AppConfig, root: JSONObject) {
        // Only a missing settings_development_screen object returns quietly; an object without an
        // items array throws from getJSONArray.
        val jsonItems = root.optJSONObject("settings_development_screen")?.getJSONArray("items") ?: return
        appConfig.settingsDevelopmentScreenConfig = SettingsDevelopmentScreenConfig(
            (0 until jsonItems.length()).map { index ->
                val jsonItem = jsonItems.getJSONObject(index)
                // text, script and type are all required, and a missing one throws and stops
                // parse; any type other than "button" gives a Text item.
                val text = jsonItem.getString("text")
                val script = jsonItem.getString("script")
                if (jsonItem.getString("type") == "button") {
                    SettingsDevelopmentScreenConfig.Item.Button(text, script)
                } else {
                    SettingsDevelopmentScreenConfig.Item.Text(text, script)
                }
            },
        )
    }

    @Throws(Exception::class)
    private fun parseOAuth2Config(appConfig: AppConfig, root: JSONObject) {
        // An absent oauth2 object leaves the previous oauth2Config.
        val jsonOauth2Config = root.optJSONObject("oauth2") ?: return
        appConfig.oauth2Config = OAuth2Config.parse(jsonOauth2Config)
    }

    private fun parseSettings(appConfig: AppConfig) {
        // Reads nothing from the JSON document; it converts the externalCmpConfigJson already
        // stored on appConfig.
        appConfig.externalCmpConfig = CmpConfig.fromConfig(appConfig.externalCmpConfigJson)
    }

    private fun parseBooksConfig(appConfig: AppConfig, root: JSONObject) {
        // The flag is only set to true here, never cleared, so an earlier true survives a document
        // without books_config.
        if (root.has("books_config")) {
            appConfig.hasBooksConfig = true
        }
    }

    @Throws(Exception::class)
    private fun colorGroupParser(key: String, jsonObject: JSONObject?, colorFallback: ColorGroup): ColorGroup {
        // Returns the fallback when the object is null, the key is missing, or a dark/light object
        // lacks either side; an unparseable color string still throws.
        return jsonObject?.let {
            colorGroupParser(key, it) ?: colorFallback
        } ?: colorFallback
    }

    @Throws(Exception::class)
    private fun getColorWithFallBack(key: String, jsonObject: JSONObject, colorFallback: ColorGroup): ColorGroup =
        if (jsonObject.has(key)) {
            colorGroupParser(key, jsonObject, colorFallback)
        } else {
            colorFallback
        }

    @Throws(Exception::class)
    private fun getColorWithFallBack(key: String, jsonObject: JSONObject, colorFallback: Int): ColorGroup =
        if (jsonObject.has(key)) {
            colorGroupParser(key, jsonObject, ColorGroup(colorFallback))
        } else {
            ColorGroup(colorFallback)
        }

    @Throws(Exception::class)
    private fun colorGroupParser(key: String, jsonObject: JSONObject): ColorGroup? {
        // A non-object value goes through getColorString, is parsed once, and is used for both
        // dark and light. An object must hold both dark and light; with only one it returns null.
        val jsonColors = jsonObject.optJSONObject(key)
            ?: return jsonObject.optStringOrNull(key)?.let { value ->
                val color = Color.parseColor(getColorString(value))
                ColorGroup(color, color)
            }

        val dark = getOptColor("dark", jsonColors) ?: return null
        val light = getOptColor("light", jsonColors) ?: return null

        return ColorGroup(dark, light)
    }

    /**
     * Returns null only for a missing key; a present but unparseable value makes parseColor throw.
     */
    private fun getOptColor(key: String, jsonObject: JSONObject): Int? =
        if (jsonObject.has(key)) Color.parseColor(getColorString(key, jsonObject)) else null

    private fun getColorString(key: String, jsonObject: JSONObject): String {
        val value = jsonObject.getString(key)
        return getColorString(value)
    }

    /**
     * Returns null for a null root or a missing key; a value of another type makes getJSONObject
     * throw.
     */
    private fun getJSONObject(key: String, root: JSONObject?): JSONObject? = root?.let {
        if (it.has(key)) {
            root.getJSONObject(key)
        } else {
            null
        }
    }

    /**
     * Returns null for a null root or a missing key; a value that is not an array makes
     * getJSONArray throw.
     */
    private fun getJSONArray(key: String, root: JSONObject?): JSONArray? = root?.let {
        if (it.has(key)) {
            root.getJSONArray(key)
        } else {
            null
        }
    }

    /**
     * These three reserved names mark tabs handled by specialTabsConfiguration instead of the
     * regular tab list.
     */
    private fun isSpecialTab(name: String): Boolean = listOf("_bookmarks_", "_downloads_", "_settings_").contains(name)

    // Values from left take precedence over right; nested objects are merged recursively
    private fun mergeJSONDict(left: JSONObject?, right: JSONObject?): JSONObject? {
        // When only one side exists, it is returned as the same instance, not a copy; when both
        // exist, the result is always a new object.
        if (left == null && right == null) {
            return null
        }
        if (left == null) {
            return right
        }
        if (right == null) {
            return left
        }

        // The LinkedHashSet keeps left keys first, then keys found only on the right, each key
        // once.
        val keys: MutableSet<String> = LinkedHashSet()
        left.keys().forEach { keys.add(it) }
        right.keys().forEach { keys.add(it) }

        val result = JSONObject()

        for (key in keys) {
            val hasLeft = left.has(key)
            val hasRight = right.has(key)

            // has() was checked first, so each fetched value is non-null; an explicit JSON null
            // arrives as JSONObject.NULL and, on the left, still wins over the right value.
            var valueLeft: Any? = if (hasLeft) left[key] else null
            val valueRight: Any? = if (hasRight) right[key] else null

            if (valueLeft != null) {
                // Recursion happens only when both values are objects; arrays and mixed types are
                // not merged, and the left value replaces the right. Example: left
                // {"a":1,"d":{"x":1}} with right {"a":2,"b":3,"d":{"x":2,"y":3}} gives
                // {"a":1,"d":{"x":1,"y":3},"b":3}.
                if (valueLeft.javaClass == JSONObject::class.java && valueRight is JSONObject) {
                    valueLeft = mergeJSONDict(valueLeft as JSONObject, valueRight as JSONObject)
                }
                result.put(key, valueLeft)
            } else {
                result.put(key, valueRight)
            }
        }

        return result
    }
}
