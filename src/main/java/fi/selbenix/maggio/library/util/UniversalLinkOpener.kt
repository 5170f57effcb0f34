/*
 * Maps a link of the app's web site to an action in the app. UniversalLinkParser runs the
 * appconfig script first and gives an article, section, asset or edition. Only when the script
 * gives nothing does flowAction match the sign-in, register or purchase paths. Every action is
 * carried out through the callbacks passed to the constructor. The completion receives whether the
 * link was handled, except for articles, where it goes to NewsArticleOpener instead.
 */
package fi.selbenix.maggio.library.util

import android.app.Activity
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.news.NewsArticleOpener
import fi.selbenix.maggio.library.news.PushNewsArticleProvider
import fi.selbenix.maggio.library.news.remote.NewsRemoteArticlePresenter
import fi.selbenix.maggio.library.ui.NavigationSource
import fi.selbenix.maggio.library.ui.editions.EditionOpeningInfo

/** What opening a universal link did. */
enum class UniversalLinkAction {
    /**
     * Returned without waiting for the article to open.
     */
    ARTICLE_PRESENTED,
    EDITION_PRESENTED,
    SECTION_NAVIGATION,
    SIGN_IN,
    REGISTER_USER,
    PURCHASE_FLOW,
    NOT_HANDLED,
}

/**
 * Opens a link of the app's web site in the app: an article, a tab, a section, an e-edition, an
 * asset page, or the sign-in, registration and purchase pages (paths "/sign-in", "/register",
 * "/purchase", whose query parameters go to the page).
 */
class UniversalLinkOpener(
    script: String,
    private val activity: Activity,
    private val newsArticleProvider: PushNewsArticleProvider?,
    private val userProfile: UserProfile,
    private val goToTab: (String) -> Unit,
    private val openSection: (UniversalLinkParserResult.SectionFrontUrl) -> Unit,
    private val signIn: (Map<String, Any?>) -> Unit,
    private val register: (Map<String, Any?>) -> Unit,
    private val iapPaywall: (Map<String, Any?>) -> Unit,
    private val openEdition: (EditionOpeningInfo) -> Unit,
    private val openAsset: (String) -> Unit,
    private val remoteArticlePresenter: NewsRemoteArticlePresenter?,
) {
    /**
     * Owns the script engine until invalidate is called.
     */
    private val parser = UniversalLinkParser(script)

    /**
     * The returned action is known at once, but for articles the completion may be called later.
     */
    fun tryToOpenUniversalLink(uri: String?, source: NavigationSource, completion: (Boolean) -> Unit): UniversalLinkAction {
        val action = when (val result = parser.parse(uri)) {
            is UniversalLinkParserResult.Article -> {
                // Copied to a local value so the null check holds when the article opener is
                // built.
                val provider = newsArticleProvider
                if (provider == null) {
                    UniversalLinkAction.NOT_HANDLED
                } else {
                    NewsArticleOpener(provider, userProfile, activity, remoteArticlePresenter)
                        .openArticleId(result.id, null, source, false, true, completion)
                    // Returns early so the completion is not called here as well;
                    // NewsArticleOpener has received it.
                    return UniversalLinkAction.ARTICLE_PRESENTED
                }
            }
            is UniversalLinkParserResult.SectionFront -> UniversalLinkAction.SECTION_NAVIGATION.also { goToTab(result.tabId) }
            is UniversalLinkParserResult.SectionFrontUrl -> UniversalLinkAction.SECTION_NAVIGATION.also { openSection(result) }
            is UniversalLinkParserResult.SectionAsset -> UniversalLinkAction.SECTION_NAVIGATION.also { openAsset(result.name) }
            is UniversalLinkParserResult.Edition.Id -> UniversalLinkAction.EDITION_PRESENTED.also {
                openEdition(EditionOpeningInfo.Id(result.id, result.page))
            }
            is UniversalLinkParserResult.Edition.Title -> UniversalLinkAction.EDITION_PRESENTED.also {
                openEdition(EditionOpeningInfo.Title(result.title, result.productTag, result.page))
            }
            // Also reached after invalidate, because the parser then always gives None, so from
            // then on only the sign-in, register and purchase paths still work.
            UniversalLinkParserResult.None -> flowAction(uri)
        }
        // Called exactly once on every path that reaches it, with false only for NOT_HANDLED.
        completion(action != UniversalLinkAction.NOT_HANDLED)
        return action
    }

    /**
     * Builds the parameter map from the query. For a repeated name, getQueryParameter keeps the
     * first value.
     */
    private fun flowAction(uri: String?): UniversalLinkAction {
        val url = uri?.let { android.net.Uri.parse(it) } ?: return UniversalLinkAction.NOT_HANDLED
        val params: Map<String, Any?> = url.queryParameterNames.associateWith { url.getQueryParameter(it) }
        // A trailing slash is trimmed, so the path "/purchase/?offer=a" gives PURCHASE_FLOW with
        // {offer=a}.
        return when (url.path?.trimEnd('/')) {
            "/sign-in" -> UniversalLinkAction.SIGN_IN.also { signIn(params) }
            "/register" -> UniversalLinkAction.REGISTER_USER.also { register(params) }
            "/purchase" -> UniversalLinkAction.PURCHASE_FLOW.also { iapPaywall(params) }
            else -> UniversalLinkAction.NOT_HANDLED
        }
    }

    /**
     * Closes the parser's script engine. Later links still reach flowAction.
     */
    fun invalidate() {
        parser.invalidate()
    }
}
