/*
 * Groups what one spread needs in order to draw and respond: the edition, the image provider,
 * bookmarks, callbacks for link clicks and crossword filling, and layout values such as window
 * size and zoom.
 */
package fi.selbenix.editions.reader.editions.compose

import androidx.compose.ui.unit.IntSize
import fi.selbenix.editions.reader.bookmarks.BookmarksGateway
import fi.selbenix.editions.reader.editions.EditionsLink
import fi.selbenix.editions.reader.editions.LegacyEdition
import fi.selbenix.editions.reader.editions.Page
import fi.selbenix.editions.reader.editions.rendering.EditionsReaderImageProvider

/**
 * Because this is a data class, equals covers all nine fields, lambdas included, and copy can
 * change only the zoom or selection. bookmarksGateway may be null.
 */
internal data class SpreadInteractor(
    val bookmarksGateway: BookmarksGateway?,
    val didStartFillingCrossword: (Page) -> Unit,
    val edition: LegacyEdition,
    val imageProvider: EditionsReaderImageProvider,
    val isSelected: Boolean,
    val onLinkClicked: (EditionsLink) -> Unit,
    val transition: LayoutTransition,
    val windowSize: IntSize,
    val zoom: Float
)
