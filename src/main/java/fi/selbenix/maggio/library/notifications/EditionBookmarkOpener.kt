package fi.selbenix.maggio.library.notifications

import fi.selbenix.common.Scopes
import fi.selbenix.maggio.library.editions.EditionsInteractiveOpener
import fi.selbenix.maggio.library.ui.editions.EditionOpeningInfo
import kotlinx.coroutines.launch

/** Opens an e-edition a link or push message names, showing it in its tab first. */
class EditionBookmarkOpener {
    fun openIssue(openingInfo: EditionOpeningInfo) {
        Scopes.main.launch { EditionsInteractiveOpener().openEdition(openingInfo) }
    }
}
