package fi.selbenix.maggio.library.news

import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.ui.NavigationSource
import fi.selbenix.maggio.library.util.UniversalLinkParserResult
import java.net.URL

/** Opens a news section front given by a link. */
fun interface NewsSectionOpener {
    fun openSection(url: UniversalLinkParserResult.SectionFrontUrl, source: NavigationSource)
}

/** Makes section openers for the current activity. */
fun interface NewsSectionOpenerFactory {
    fun newSectionOpener(): NewsSectionOpener?
}

/**
 * Opens a section front as a news list over the current page: its feed is the link's URL, taken
 * relative to the app config's section base URL. Null without a news config.
 */
class NewsSectionOpenerController(private val sectionBaseUrl: String?) : NewsSectionOpenerFactory {
    override fun newSectionOpener(): NewsSectionOpener? {
        val newsConfig = Provider.static.userProfile.appConfig?.newsConfig ?: return null
        return NewsSectionOpener { section, _ ->
            val feedUrl = sectionBaseUrl?.let { URL(URL(it), section.url).toString() } ?: section.url
            val fragment = News3000Fragment.newInstance(
                position = -1,
                newsFeedClientConfiguration = newsConfig.newsFeedClientConfiguration(feedUrl),
                groupId = feedUrl,
                section = section.title ?: feedUrl,
                isDynamicContent = true,
            )
            Provider.fragmentPresenter.last { it?.presentFragment(fragment, "Section") }
        }
    }
}
