/*
 * The reader's table of contents drawer, its toolbar and its bookmark button. The drawer lists the
 * titled pages of the model, reports each open and close as a reader event, and tells its content
 * whether a drawer exists, so ToolBar can hide the menu button. BookmarkButton resolves the spread
 * to one page and loads that page's bookmark state on the IO dispatcher. It then adds or removes
 * the bookmark through gateway callbacks, updating its shown state only on success.
 */
package fi.selbenix.editions.reader.editions.compose

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.sharp.Menu
import androidx.compose.material3.DrawerState
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import fi.selbenix.editions.R
import fi.selbenix.editions.reader.bookmarks.BookmarksGateway
import fi.selbenix.editions.reader.editions.EditionsReaderModel
import fi.selbenix.editions.reader.editions.EditionsSpreadModel
import fi.selbenix.editions.reader.editions.LegacyEdition
import fi.selbenix.editions.reader.editions.analytics.EditionsReaderEvent
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The table of contents: the pages that have a title, with kicker and page number. Tapping one
 * goes to its page and closes the drawer. Without such pages there is no drawer.
 */
@Composable
fun TableOfContentsDrawer(
    drawerState: DrawerState,
    model: EditionsReaderModel,
    onPositionClicked: (UUID) -> Unit,
    onToolbarClicked: (EditionsReaderEvent) -> Unit,
    content: @Composable (drawerIsAvailable: Boolean) -> Unit,
) {
    // model.pages already excludes ads, so entries are titled pages only, recomputed when the
    // model changes.
    val entries = remember(model) { model.pages.filter { it.title != null } }
    val scope = rememberCoroutineScope()
    val orientation = LocalConfiguration.current.analyticsOrientation()
    LaunchedEffect(drawerState) {
        // drop(1) skips the value present when collection starts, so only real changes are
        // reported. Opening a closed drawer sends DidOpenTOCList, and closing it sends
        // DidCloseTOCList.
        snapshotFlow { drawerState.currentValue }.drop(1).collect {
            onToolbarClicked(
                if (it == DrawerValue.Open) EditionsReaderEvent.DidOpenTOCList(orientation)
                else EditionsReaderEvent.DidCloseTOCList(orientation)
            )
        }
    }
    // Gestures work only while the drawer is open, so it can be dragged closed but never swiped
    // open from the edge.
    ModalNavigationDrawer(
        drawerState = drawerState,
        gesturesEnabled = entries.isNotEmpty() && drawerState.isOpen,
        drawerContent = {
            ModalDrawerSheet {
                Text(stringResource(R.string.fragment_pages_grid_toc), Modifier.padding(16.dp))
                LazyColumn {
                    // Keys are page ids, which keeps rows stable if the list changes.
                    items(entries, key = { it.id }) { page ->
                        Column(
                            Modifier
                                .clickable {
                                    // The position is reported before the close animation starts;
                                    // close is a suspend call, so it runs in the remembered scope.
                                    onPositionClicked(page.id)
                                    scope.launch { drawerState.close() }
                                }
                                .padding(horizontal = 16.dp, vertical = 8.dp)
                        ) {
                            page.kicker?.let { Text(it) }
                            // The filter guarantees a title; orEmpty only satisfies the nullable
                            // type.
                            Text(page.title.orEmpty())
                            Text("${page.pageNumber}")
                        }
                    }
                }
            }
        },
        content = { content(entries.isNotEmpty()) },
    )
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ToolBar(
    modifier: Modifier = Modifier,
    model: EditionsReaderModel,
    drawerIsAvailable: Boolean,
    onDrawerButtonClicked: () -> Unit,
) {
    TopAppBar(
        modifier = modifier,
        title = { Text(model.edition.title) },
        navigationIcon = {
            if (drawerIsAvailable) {
                IconButton(onClick = onDrawerButtonClicked) {
                    Icon(Icons.Sharp.Menu, contentDescription = stringResource(R.string.fragment_pages_grid_toc))
                }
            }
        },
    )
}

/**
 * Adds or removes the bookmark of the spread's first page.
 */
@Composable
fun BookmarkButton(
    model: EditionsSpreadModel,
    edition: LegacyEdition,
    bookmarksGateway: BookmarksGateway,
    modifier: Modifier = Modifier,
) {
    // An ad spread shows no button; a two-page spread bookmarks its left page.
    val page = when (model) {
        is EditionsSpreadModel.Cover -> model.page
        is EditionsSpreadModel.Back -> model.page
        is EditionsSpreadModel.Spread -> model.left
        is EditionsSpreadModel.Ad -> return
    }
    val context = LocalContext.current
    val issueUuid = edition.id.toString()
    // null means the state is still loading, and the button stays hidden until it is known; the
    // value resets when the page changes.
    var bookmarked by remember(page.id) { mutableStateOf<Boolean?>(null) }
    LaunchedEffect(page.id) {
        bookmarked = withContext(Dispatchers.IO) { bookmarksGateway.isPageBookmarked(page.pageNumber, issueUuid) }
    }
    val isBookmarked = bookmarked ?: return
    TextButton(
        modifier = modifier.semantics { selected = isBookmarked },
        onClick = {
            if (isBookmarked) {
                // Both callbacks change the shown state only on success; a failure shows a toast
                // and keeps the previous state.
                bookmarksGateway.removeBookmark(page.pageNumber, issueUuid) { success ->
                    if (success) bookmarked = false
                    else Toast.makeText(context, R.string.ui_error_removing_bookmark, Toast.LENGTH_SHORT).show()
                }
            } else {
                // The bookmark title fills the template with the edition title and page number.
                val title = context.getString(R.string.ui_bookmark_description_template, edition.title, page.pageNumber)
                bookmarksGateway.addBookmark(page.pageNumber, title, issueUuid) { success ->
                    if (success) bookmarked = true
                    else Toast.makeText(context, R.string.ui_error_adding_bookmark, Toast.LENGTH_SHORT).show()
                }
            }
        },
    ) {
        Icon(
            imageVector = if (isBookmarked) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
            contentDescription = stringResource(R.string.ui_bookmark_button),
            tint = Color.White,
            // A translucent dark background, as the grid button's, shows it on any page.
            modifier = Modifier.background(Color(0x66000000)).padding(13.dp),
        )
    }
}
