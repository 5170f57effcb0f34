/*
 * Shows one downloaded edition in the reader and closes it when an external close event names this
 * edition or all editions. onCreate reads the extras written by createIntent and subscribes to
 * external events. It then loads the model on the IO dispatcher and, when static slot ads apply,
 * waits for SlotAdProcessor to replace the model. Last, it sets the Compose content.
 * EditionsReaderScreen converts the swiper's positions back to page indexes, which are used for
 * stored reading progress and page-view analytics. When dynamic ads are on, it also connects the
 * pages state with the ads updater in both directions. onDestroy releases the event subscription
 * and then the receiver.
 */
package fi.selbenix.editions.reader.editions

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.IntSize
import androidx.core.content.IntentCompat
import androidx.lifecycle.lifecycleScope
import fi.selbenix.common.Log
import fi.selbenix.editions.R
import fi.selbenix.editions.reader.EditionsReader
import fi.selbenix.editions.reader.ExternalEvent
import fi.selbenix.editions.reader.ExternalEventReceiver
import fi.selbenix.editions.reader.bookmarks.BookmarksGateway
import fi.selbenix.editions.reader.editions.ads.EditionsDynamicAdProvider
import fi.selbenix.editions.reader.editions.ads.EditionsReaderDynamicAdsViewModelUpdater
import fi.selbenix.editions.reader.editions.analytics.AnalyticsCollector
import fi.selbenix.editions.reader.editions.compose.EditionsReaderPages
import fi.selbenix.editions.reader.editions.compose.rememberPagesState
import fi.selbenix.editions.reader.model.IssueFileSource
import fi.selbenix.editions.reader.model.ReaderTemporaryAPI
import fi.selbenix.editions.reader.model.view.IssueViewModel
import fi.selbenix.editions.reader.model.view.SlotAdProcessor
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import io.reactivex.disposables.Disposable
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The e-edition reader: the pages of one downloaded edition, opened at the last read page. It
 * closes when the SDK broadcasts that its edition must close.
 */
@OptIn(ReaderTemporaryAPI::class)
class EditionsReaderActivity : ComponentActivity() {
    /**
     * Stays null when onCreate finishes early for a missing file source, which is why onDestroy
     * uses safe calls on both fields.
     */
    private var externalEventReceiver: ExternalEventReceiver? = null
    private var externalEvents: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The id is parsed from the string form that createIntent writes; a malformed id throws
        // here.
        val editionId = UUID.fromString(intent.getStringExtra(EXTRA_EDITION_ID))
        val fileSource = IntentCompat.getParcelableExtra(intent, EXTRA_FILE_SOURCE, IssueFileSource::class.java)
        // Returning here comes before any receiver or subscription exists, so onDestroy has
        // nothing to release.
        if (fileSource == null) {
            finish()
            return
        }
        // A CloseEdition event with null uuids closes every open reader; otherwise the reader
        // closes only if the list contains this edition's id.
        externalEventReceiver = ExternalEventReceiver(this).also { receiver ->
            externalEvents = receiver.events.subscribe { event ->
                if (event is ExternalEvent.CloseEdition && (event.uuids == null || editionId in event.uuids)) finish()
            }
        }
        val progressStore = ReadingProgressStore(this)
        // The work runs in lifecycleScope, so loading and the ad wait are cancelled if the
        // activity is destroyed first.
        lifecycleScope.launch {
            // This is a var because the static slot ad step below may replace the loaded model.
            var model = try {
                // The loader reads files and parses JSON, so it runs off the main thread; the
                // product tag extra may be null.
                withContext(Dispatchers.IO) { EditionsReaderModelLoader.load(fileSource, intent.getStringExtra(EXTRA_PRODUCT_TAG)) }
            } catch (e: Exception) {
                // Any loading failure logs the error, tells the user with a toast, and closes the
                // reader without showing content.
                Log.error(e)
                Toast.makeText(this@EditionsReaderActivity, R.string.ui_error_generic_issue_open_error, Toast.LENGTH_LONG).show()
                finish()
                return@launch
            }
            // The reader is null when the SDK is not configured; the screen then has no ads, no
            // event writer and no bookmarks.
            val reader = if (EditionsReader.isConfigured) EditionsReader.instance else null
            // Static slot ads apply only when dynamic ads are not switched on (a null
            // configuration counts as off) and the edition names an ad slot.
            if (reader != null && reader.configuration?.useDynamicAds != true && model.adSlotName != null) {
                val issue = IssueViewModel(model, fileSource.issueContentsDir)
                // The callback-based processor is wrapped in suspendCoroutine, so the content is
                // set only after onComplete gives the model that contains the slot ads.
                model = suspendCoroutine { continuation ->
                    SlotAdProcessor.processAdSlot(reader.adManager, issue, object : SlotAdProcessor.CompletionListener {
                        override fun onComplete() = continuation.resume(issue.modelWithSlotAds())
                    })
                }
            }
            // The event writer may be null; events are still built but not written anywhere.
            val analyticsCollector = AnalyticsCollector(model.edition, reader?.eventWriter)
            // This is the dynamic counterpart of the branch above. The updater exists only when an
            // ad slot is named and dynamic ads are on; that condition also guarantees a non-null
            // reader, so the !! below holds.
            val adsUpdater = model.adSlotName?.takeIf { reader?.configuration?.useDynamicAds == true }?.let {
                EditionsReaderDynamicAdsViewModelUpdater(model, EditionsDynamicAdProvider(reader!!.adManager, it))
            }
            setContent {
                // Example for the start position: with contentIds [cover, ad, p1, p2] and pages
                // [cover, p1, p2], a stored index of 1 gives p1, which is swiper item 2. An index
                // outside the pages gives null, and indexOf(null) gives -1.
                EditionsReaderScreen(
                    model = model,
                    // The stored index counts pages only; the swiper's items include the ads.
                    initialItem = model.contentIds.indexOf(model.pages.getOrNull(progressStore.currentPageIndex(editionId))?.id),
                    adsUpdater = adsUpdater,
                    analyticsCollector = analyticsCollector,
                    bookmarksGateway = reader?.bookmarksGateway,
                    onPageChanged = { index, page ->
                        progressStore.storeCurrentIndex(editionId, index)
                        page?.let(analyticsCollector::pageViewed)
                    },
                    onLinkClicked = ::openLink,
                )
            }
        }
    }

    /**
     * ACTION_VIEW with no app to handle it throws from startActivity; the exception is caught and
     * logged, so a link tap cannot crash the reader.
     */
    private fun openLink(uri: Uri) {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, uri))
        } catch (e: Exception) {
            Log.warn("No app for link $uri: $e")
        }
    }

    /**
     * The subscription is disposed first, so no close event can call finish while the receiver is
     * being torn down.
     */
    override fun onDestroy() {
        externalEvents?.dispose()
        externalEventReceiver?.onDestroy()
        super.onDestroy()
    }

    /**
     * These keys are shared by createIntent and onCreate; changing one changes both the writer and
     * the reader of the extras.
     */
    companion object {
        const val EXTRA_EDITION_ID = "EditionId"
        const val EXTRA_EDITION_TITLE = "EditionTitle"
        const val EXTRA_PRODUCT_TAG = "ProductTag"
        const val EXTRA_FILE_SOURCE = "IssueFileSource"

        /**
         * The edition id is stored as a string, matching the UUID.fromString parse in onCreate.
         */
        fun createIntent(context: Context, editionId: UUID, title: String?, productTag: String?, fileSource: IssueFileSource): Intent =
            Intent(context, EditionsReaderActivity::class.java)
                .putExtra(EXTRA_EDITION_ID, editionId.toString())
                .putExtra(EXTRA_EDITION_TITLE, title)
                .putExtra(EXTRA_PRODUCT_TAG, productTag)
                .putExtra(EXTRA_FILE_SOURCE, fileSource)
    }
}

@Composable
internal fun EditionsReaderScreen(
    model: EditionsReaderModel,
    initialItem: Int,
    adsUpdater: EditionsReaderDynamicAdsViewModelUpdater?,
    analyticsCollector: AnalyticsCollector,
    bookmarksGateway: BookmarksGateway?,
    onPageChanged: (index: Int, page: Page?) -> Unit,
    onLinkClicked: (Uri) -> Unit,
) {
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // The window size is in pixels, taken from the maximum constraints of the full-size box.
        val windowSize = IntSize(constraints.maxWidth, constraints.maxHeight)
        val state by rememberPagesState(model = model, windowSize = windowSize, initialItem = initialItem)
        // This map holds only pages (ads are excluded) and is rebuilt only when the model instance
        // changes.
        val pages = remember(model) { model.pages.associateBy { it.id } }
        // The page index counts pages only. With contentIds [cover, ad, p1, p2], a position at p1
        // filters to [cover, p1, p2] and gives index 1. A position on an ad gives index -1 and a
        // null page.
        LaunchedEffect(state) {
            state.currentPositionSharedFlow.collect { position ->
                onPageChanged(model.contentIds.filter { it in pages }.indexOf(position.modelItemId), pages[position.modelItemId])
            }
        }
        // Updated models from the updater are pushed into the pages state, and spread index
        // changes are fed back to the updater. Both effects restart if the state object changes.
        if (adsUpdater != null) {
            LaunchedEffect(state) { adsUpdater.viewModelSharedFlow.collect { state.updateModel(it) } }
            LaunchedEffect(state) { state.currentSpreadIndexSharedFlow.collect { adsUpdater.handleNavigation(it) } }
        }
        EditionsReaderPages(
            model = model,
            state = state,
            gridButtonClicked = { state.goToGrid() },
            analyticsCollector = analyticsCollector,
            onLinkClicked = onLinkClicked,
            edition = model.edition,
            bookmarksGateway = bookmarksGateway,
            onEvent = analyticsCollector::readerEvent,
        )
    }
}
