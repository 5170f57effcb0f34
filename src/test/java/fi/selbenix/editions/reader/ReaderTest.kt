package fi.selbenix.editions.reader

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.view.View
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.editions.Edition
import fi.selbenix.editions.EditionsTest.Companion.DAILY
import fi.selbenix.editions.EditionsTest.Companion.OLD_DAILY
import fi.selbenix.editions.EditionsTest.Companion.await
import fi.selbenix.editions.EditionsTest.Companion.jwt
import fi.selbenix.editions.EditionsTest.Companion.startEditions
import fi.selbenix.editions.reader.editions.EditionsReaderActivity
import fi.selbenix.editions.reader.editions.EditionsReaderModelLoader
import fi.selbenix.editions.reader.loading.TarIndex
import fi.selbenix.editions.reader.model.IssueFileSource
import fi.selbenix.editions.reader.editions.ReadingProgressStore
import fi.selbenix.editions.reader.rendering.MDFPageRenderer
import fi.selbenix.maggio.library.editions.EditionsStandalone
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.editions.downloads.DownloadedEditionsFragment
import fi.selbenix.test.pumpUntil
import fi.selbenix.editions.EditionsTest.Companion.backend
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.time.Duration
import java.util.UUID
import java.util.zip.GZIPOutputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog
import android.os.SystemClock
import android.view.MotionEvent
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import android.net.Uri
import org.json.JSONObject
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.StartJobBase
import fi.selbenix.maggio.library.ui.editions.bookmarks.EditionBookmarksFragment
import stubs.server.BookmarksRoutes

/** The reader and the library's downloaded-editions screen, on an edition downloaded from the stand-in backend. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ReaderTest {
    private val server = backend()
    private val app = shadowOf(RuntimeEnvironment.getApplication())

    init { ShadowLog.stream = System.out }

    @After fun tearDown() = server.stop()

    /** Taps the edition as the library does; it downloads and the reader intent is started. */
    private fun tapOpen(standalone: EditionsStandalone, edition: Edition, page: Int): Intent {
        standalone.editionTapHandler.handleTap(edition, page)
        pumpUntil { app.peekNextStartedActivity() != null }
        return app.nextStartedActivity
    }

    /** Lets time pass on the main looper so that Compose draws its frames. */
    private fun frames(count: Int = 30) = repeat(count) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)) }

    private fun colours(view: View): Int {
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        return (0 until bitmap.height step 8).flatMap { y -> (0 until bitmap.width step 8).map { x -> bitmap.getPixel(x, y) } }.toSet().size
    }

    @Test fun readerShowsThePageAndClosesWhenTheSdkSaysSo() {
        val standalone = startEditions { jwt("stand-in/daily") }
        val edition = await<Edition?> { standalone.editions.editionProvider.edition(DAILY, it) }!!
        val intent = tapOpen(standalone, edition, 3)
        val reader = Robolectric.buildActivity(EditionsReaderActivity::class.java, intent).setup()
        val content = reader.get().findViewById<android.view.ViewGroup>(android.R.id.content)
        pumpUntil { content.childCount > 0 }
        frames()
        assertFalse(reader.get().isFinishing)
        assertTrue(colours(content) > 1)
        // opened at page 3 (index 2); the reader keeps that as the page it shows
        assertEquals(2, ReadingProgressStore(reader.get()).currentPageIndex(DAILY))

        standalone.editions.closeEditionReader()
        pumpUntil { reader.get().isFinishing }
    }

    /** A page's content data whose "feat" is null (no crosswords) still gives the page its links. */
    @Test fun contentDataWithNullFeatKeepsLinks() {
        val dir = RuntimeEnvironment.getApplication().filesDir
        GZIPOutputStream(File(dir, "c.json.gz").outputStream()).use { it.write("""{"links": [{"r": [1, 2, 3, 4], "u": "https://example.com/a"}], "feat": null}""".toByteArray()) }
        File(dir, "issue.json").writeText("""{"id": "$DAILY", "page_size": [600, 800], "original_page_size": [612, 816], "pages": [{"id": "$DAILY",
            "mdf": "m", "bitmap_store": "b", "text_store": "t", "thumbnail": "p", "content_data": "c.json.gz"}]}""")
        val page = EditionsReaderModelLoader.load(IssueFileSource(dir), null).pages.single()
        assertEquals(listOf("https://example.com/a"), page.links?.map { it.url })
    }

    @Test fun downloadedEditionsScreenShowsAndDeletesAnEdition() {
        val standalone = startEditions { jwt("stand-in/daily") }
        val edition = await<Edition?> { standalone.editions.editionProvider.edition(DAILY, it) }!!
        if (!standalone.editions.downloadedEditionsProvider.isEditionDownloaded(DAILY)) tapOpen(standalone, edition, 1)
        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        host.setTheme(R.style.Theme_Maggio_App)
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, DownloadedEditionsFragment()).commitNow()
        val list = host.findViewById<RecyclerView>(R.id.recycler_view)
        pumpUntil { list.childCount == 1 }
        assertEquals(edition.title, list.getChildAt(0).findViewById<android.widget.TextView>(R.id.m_name).text.toString())

        host.findViewById<View>(R.id.m_toolbar_delete_items_button).performClick()
        list.getChildAt(0).performClick()
        host.findViewById<View>(R.id.m_toolbar_delete_items_delete_button).performClick()
        pumpUntil { list.adapter!!.itemCount == 0 }
        assertFalse(standalone.editions.downloadedEditionsProvider.isEditionDownloaded(DAILY))
        assertEquals(View.VISIBLE, host.findViewById<View>(android.R.id.empty).visibility)
    }
}

/** Signs a user in with a token ([jwt] with a sub), as the bookmarks service needs. */
private fun signIn() = Provider.static.userProfile.setTokenAuthorization(jwt())

private val app get() = shadowOf(RuntimeEnvironment.getApplication())

private fun frames(count: Int = 30) = repeat(count) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)) }

/** Starts the app, taps the daily [edition] open at [page] and shows the reader the started intent opens. */
private fun openReader(page: Int = 1, edition: UUID = DAILY): EditionsReaderActivity {
    val standalone = startEditions { jwt("stand-in/daily") }
    signIn()
    standalone.editionTapHandler.handleTap(await<Edition?> { standalone.editions.editionProvider.edition(edition, it) }!!, page)
    pumpUntil { app.peekNextStartedActivity() != null }
    val reader = Robolectric.buildActivity(EditionsReaderActivity::class.java, app.nextStartedActivity).setup().get()
    pumpUntil { compose(reader) != null }
    frames()
    return reader
}

private fun compose(reader: EditionsReaderActivity): View? =
    (reader.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as? android.view.ViewGroup)?.getChildAt(0)

private fun nodes(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap { nodes(it) }

/** Taps the shown composable whose text or description is [label]. */
private fun click(reader: EditionsReaderActivity, label: String) {
    pumpUntil { node(reader, label) != null }
    node(reader, label)!!.config[SemanticsActions.OnClick].action!!.invoke()
    frames()
}

private fun node(reader: EditionsReaderActivity, label: String) = nodes((compose(reader) as ViewRootForTest).semanticsOwner.rootSemanticsNode).firstOrNull { n ->
    SemanticsActions.OnClick in n.config && (n.config.getOrElse(SemanticsProperties.ContentDescription) { emptyList() } + n.config.getOrElse(SemanticsProperties.Text) { emptyList() }.map { it.text }).contains(label)
}

/** A finger moving from ([x0], [y0]) to ([x1], [y1]) over the reader's pages, in the pages' own pixels. */
private fun drag(reader: EditionsReaderActivity, x0: Float, y0: Float, x1: Float, y1: Float, steps: Int = 10) {
    val down = SystemClock.uptimeMillis()
    fun send(action: Int, f: Float) = compose(reader)!!.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x0 + (x1 - x0) * f, y0 + (y1 - y0) * f, 0))
    send(MotionEvent.ACTION_DOWN, 0f)
    for (i in 1..steps) { frames(1); send(MotionEvent.ACTION_MOVE, i.toFloat() / steps) }
    send(MotionEvent.ACTION_UP, 1f)
    frames(60)
}

private fun shownIndex(reader: EditionsReaderActivity, edition: UUID = DAILY) = ReadingProgressStore(reader).currentPageIndex(edition)

/** Swipes page by page in portrait, and a tap on page 2's link opens it. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ReaderPagingTest {
    private val server = backend()
    @After fun tearDown() = server.stop()

    @Test fun pagesForwardAndBackAndOpensALink() {
        val reader = openReader()
        val view = compose(reader)!!
        val (w, h) = view.width.toFloat() to view.height.toFloat()
        drag(reader, w * 0.8f, h / 2, w * 0.2f, h / 2)
        assertEquals(1, shownIndex(reader))
        drag(reader, w * 0.8f, h / 2, w * 0.2f, h / 2)
        assertEquals(2, shownIndex(reader))
        drag(reader, w * 0.2f, h / 2, w * 0.8f, h / 2)
        assertEquals(1, shownIndex(reader))

        // page 2 (600 x 800, fitted and centred) has a link at 100,200 300x60 of its 612 x 816 points
        val scale = minOf(w / 600, h / 800)
        val x = (w - 600 * scale) / 2 + 250 * 600 * scale / 612
        val y = (h - 800 * scale) / 2 + 230 * 800 * scale / 816
        app.clearNextStartedActivities()
        // the links overlay learns its size when drawn; a screen draws before a finger taps, Robolectric when asked
        view.draw(Canvas(Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)))
        drag(reader, x, y, x, y, steps = 1)
        assertEquals("https://example.com/harbour", app.nextStartedActivity?.dataString)
    }
}

/**
 * The grid shows the spreads with each page's AVIF thumbnail (page 5's isn't AVIF and stays a plain
 * cell), its selected spread's bookmark button shows on a white page and bookmarks and unbookmarks, and the
 * table of contents jumps to an article.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ReaderGridTest {
    private val server = backend()
    @After fun tearDown() = server.stop()

    /** The bounds of each area of non-black pixels narrower than the screen (the grid's cells, not the toolbar), row by row. */
    private fun cells(pixels: IntArray, w: Int): List<android.graphics.Rect> {
        val seen = BooleanArray(pixels.size)
        return pixels.indices.filter { pixels[it] != Color.BLACK }.mapNotNull { start ->
            if (seen[start]) return@mapNotNull null
            val rect = android.graphics.Rect(start % w, start / w, start % w + 1, start / w + 1)
            val todo = ArrayDeque(listOf(start)).also { seen[start] = true }
            while (todo.isNotEmpty()) {
                val i = todo.removeLast()
                rect.union(i % w, i / w, i % w + 1, i / w + 1)
                listOf(i - w, i + w, if (i % w > 0) i - 1 else -1, if (i % w < w - 1) i + 1 else -1)
                    .filter { it in pixels.indices && !seen[it] && pixels[it] != Color.BLACK }.forEach { seen[it] = true; todo += it }
            }
            rect
        }.filter { it.width() < w * 9 / 10 }.sortedWith(compareBy({ it.top / 20 }, { it.left }))
    }

    /** What the grid shows of each page: cover, spreads 2-3, 4-5, 6-7, back. */
    private fun gridPages(reader: EditionsReaderActivity): Map<Int, Bitmap> {
        val view = compose(reader)!!
        val screen = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
        val pixels = IntArray(screen.width * screen.height).also { screen.getPixels(it, 0, screen.width, 0, 0, screen.width, screen.height) }
        val spreads = listOf(listOf(1), listOf(2, 3), listOf(4, 5), listOf(6, 7), listOf(8))
        return cells(pixels, screen.width).zip(spreads).flatMap { (cell, pages) ->
            val w = cell.width() / pages.size
            pages.mapIndexed { i, page -> page to Bitmap.createBitmap(screen, cell.left + i * w, cell.top, w, cell.height()) }
        }.toMap()
    }

    private fun pixels(b: Bitmap) = IntArray(b.width * b.height).also { b.getPixels(it, 0, b.width, 0, 0, b.width, b.height) }

    private fun dominant(b: Bitmap) = pixels(b).toList().groupingBy { it }.eachCount().maxBy { it.value }.key

    /** How far [b] is from the page image of [page] at its size (the sum of red differences). */
    private fun distance(b: Bitmap, page: Int): Long {
        val empty = ByteArray(0)
        val image = MDFPageRenderer.renderPage("$page\n".byteInputStream(), empty.inputStream(), empty.inputStream(), "", b.width, b.height, false)!!
        return pixels(b).zip(pixels(image)).sumOf { (a, c) -> Math.abs(Color.red(a) - Color.red(c)).toLong() }
    }

    @Test fun gridThumbnailsBookmarkAndTableOfContents() {
        val reader = openReader(page = 4)
        click(reader, "grid")
        var pages = gridPages(reader)
        pumpUntil { pages = gridPages(reader); (1..8).count { dominant(pages.getValue(it)) == Color.WHITE } == 7 }
        assertEquals(Color.DKGRAY, dominant(pages.getValue(5)))
        assertEquals(3, (1..8).minBy { distance(pages.getValue(3), it) })
        val bookmark = reader.getString(fi.selbenix.editions.R.string.ui_bookmark_button)
        pumpUntil { node(reader, bookmark) != null }
        // the selected spread's bookmark icon, in its middle, shows on the white page 4: its box's corner there isn't white
        val view = compose(reader)!!
        val icon = nodes((view as ViewRootForTest).semanticsOwner.unmergedRootSemanticsNode)
            .first { bookmark in it.config.getOrElse(SemanticsProperties.ContentDescription) { emptyList() } }.boundsInRoot
        val screen = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
        assertTrue(screen.getPixel(icon.left.toInt() + 1, icon.top.toInt() + 1) != Color.WHITE)
        fun bookmarked() = node(reader, bookmark)?.config?.getOrElse(SemanticsProperties.Selected) { false }
        click(reader, bookmark)
        pumpUntil { bookmarked() == true }
        assertEquals(listOf(4), BookmarksRoutes.bookmarks.values.flatten().map { it.getInt("page_number") })
        click(reader, bookmark)
        pumpUntil { bookmarked() == false }
        assertTrue(BookmarksRoutes.bookmarks.values.flatten().isEmpty())

        click(reader, reader.getString(fi.selbenix.editions.R.string.fragment_pages_grid_toc))
        click(reader, "Home team wins the derby")
        pumpUntil { shownIndex(reader) == 5 }
    }
}

/** The bookmarks screen lists a bookmarked page and opens the edition at it. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EditionBookmarksTest {
    private val server = backend()
    @After fun tearDown() = server.stop()

    @Test fun bookmarkOpensTheEditionAtItsPage() {
        val standalone = startEditions { jwt("stand-in/daily") }
        signIn()
        var added = false
        Provider.async!!.bookmarksProvider!!.addBookmark(3, "Daily, page 3", DAILY.toString()) { added = it }
        pumpUntil { added }
        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        host.setTheme(R.style.Theme_Maggio_App)
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, EditionBookmarksFragment()).commitNow()
        val list = host.findViewById<RecyclerView>(R.id.recycler_view)
        pumpUntil { list.childCount == 1 }
        list.getChildAt(0).performClick()
        pumpUntil { app.peekNextStartedActivity()?.component?.className == EditionsReaderActivity::class.java.name }
        assertTrue(standalone.editions.downloadedEditionsProvider.isEditionDownloaded(DAILY))
        assertEquals(2, ReadingProgressStore(host).currentPageIndex(DAILY))
    }
}

/** The texts the reader shows after two frames drawn (Compose lays out when the view draws, Robolectric draws when asked). */
private fun texts(reader: EditionsReaderActivity): List<Pair<String, SemanticsNode>> {
    val view = compose(reader)!!
    repeat(2) { view.draw(Canvas(Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888))); frames() }
    return nodes((view as ViewRootForTest).semanticsOwner.rootSemanticsNode).flatMap { n -> n.config.getOrElse(SemanticsProperties.Text) { emptyList() }.map { it.text to n } }
}

/** A tapped crossword cell of page 8 takes a typed letter, which then shows in the cell. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CrosswordFillTest {
    private val server = backend()
    @After fun tearDown() = server.stop()

    @Test fun tappedCellShowsATypedLetter() {
        val reader = openReader(page = 8)
        val view = compose(reader)!!
        // page 8 (600 x 800, fitted and centred) has a cell at 100,100 40x40 of its 612 x 816 points
        val scale = minOf(view.width / 600f, view.height / 800f)
        val (left, top) = (view.width - 600 * scale) / 2 + 100 * 600 * scale / 612 to (view.height - 800 * scale) / 2 + 100 * 800 * scale / 816
        val cell = androidx.compose.ui.geometry.Rect(left, top, left + 40 * 600 * scale / 612, top + 40 * 800 * scale / 816)
        drag(reader, cell.center.x, cell.center.y, cell.center.x, cell.center.y, steps = 1)
        val field = nodes((view as ViewRootForTest).semanticsOwner.rootSemanticsNode).first { SemanticsActions.SetText in it.config }
        field.config[SemanticsActions.SetText].action!!.invoke(androidx.compose.ui.text.AnnotatedString("b"))
        frames()
        val letter = texts(reader).single { it.first == "B" }.second
        assertTrue(cell.contains(letter.boundsInRoot.center))
    }
}

/** The crossword reminder shows each time page 8 is swiped to, but no more often than the appconfig's limit (3). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CrosswordRemindersTest {
    private val server = backend()
    @After fun tearDown() = server.stop()

    @Test fun reminderShowsUpToTheLimit() {
        val reader = openReader(page = 8)
        val view = compose(reader)!!
        val (w, h) = view.width.toFloat() to view.height.toFloat()
        val reminder = reader.getString(fi.selbenix.editions.R.string.ui_crosswords_reminder)
        val shown = (1..4).map { visit ->
            if (visit > 1) {
                drag(reader, w * 0.2f, h / 2, w * 0.8f, h / 2)
                assertTrue(texts(reader).none { it.first == reminder })
                drag(reader, w * 0.8f, h / 2, w * 0.2f, h / 2)
            }
            texts(reader).any { it.first == reminder }
        }
        assertEquals(listOf(true, true, true, false), shown)
    }
}

/** Slot ads (the stand-in's placement mode): the issue's slot's ad after each spread, none after the page marked no_ads_after; the native ad shows its picture. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ReaderSlotAdsTest {
    private val server = backend()
    @After fun tearDown() = server.stop()

    @Test fun slotAdsBetweenThePages() {
        // the old daily: pages 1 | 2-3 | 4-5 | 6, its issue names the slot "epaper", page 3 no_ads_after;
        // opened at page 2 (the ad after the cover comes before it)
        val reader = openReader(page = 2, edition = OLD_DAILY)
        val view = compose(reader)!!
        val (w, h) = view.width.toFloat() to view.height.toFloat()
        // the reader tells the ad selector of each ad it showed fully on the screen
        fun adsShown() = reader.filesDir.walk().filter { it.name == "adselectorstatev2.json" }
            .sumOf { JSONObject(it.readText()).getJSONObject("shown").optInt("spring-sale/epaper") }
        val shown = (1..5).map {
            val before = adsShown()
            drag(reader, w * 0.8f, h / 2, w * 0.2f, h / 2)
            // the reader learns where the ad is when the screen draws (Robolectric draws when asked)
            view.draw(Canvas(Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)))
            repeat(20) { frames(1); Thread.sleep(10) }
            if (adsShown() > before) "ad".also {
                // the native ad's picture (a red page) draws where the screen was black
                pumpUntil { Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }.getPixel(view.width / 2, view.height / 2) != Color.BLACK }
            } else "${shownIndex(reader, OLD_DAILY) + 1}"
        }
        assertEquals(listOf("3", "4", "5", "ad", "6"), shown)
        assertTrue(server.received.any { it.path == "/ads/packages/spring-sale/index.json" })
    }
}

/** A link to an edition at page 3, given to the app from outside, opens the reader at page 3. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EditionLinkTest : StartJobBase() {
    @Test fun outsideLinkOpensTheEditionAtItsPage() {
        val free = UUID.fromString("6f1c2a3e-0d4b-4b7a-9a51-3f0e6c1d2b02")
        openLibrary(launch(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.selbenix.fi/edition/$free?page=3"))))
        pumpUntil(60) { app.peekNextStartedActivity()?.component?.className == EditionsReaderActivity::class.java.name }
        val reader = Robolectric.buildActivity(EditionsReaderActivity::class.java, app.nextStartedActivity).setup().get()
        pumpUntil { compose(reader) != null }
        frames()
        assertEquals(2, shownIndex(reader, free))
    }
}

/** The issue package's tar files, as the reader's loading reads them; without the app, whose start another test of the class makes. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class TarIndexTest {
    /** A cover tar is extracted, and its file is let go also when an entry would land outside the folder. */
    @Test fun coverTarExtractedAndClosed() {
        val dir = Files.createTempDirectory("tar").toFile()
        fun tar(name: String, vararg entries: String) = File(dir, name).also { file ->
            org.apache.commons.compress.archivers.tar.TarArchiveOutputStream(file.outputStream()).use { out ->
                entries.forEach { entry ->
                    out.putArchiveEntry(org.apache.commons.compress.archivers.tar.TarArchiveEntry(entry).apply { size = 3 })
                    out.write("png".toByteArray())
                    out.closeArchiveEntry()
                }
            }
        }
        fun isOpen(file: File) = File("/proc/self/fd").listFiles()!!.any { fd -> runCatching { Files.readSymbolicLink(fd.toPath()).toFile() == file }.getOrDefault(false) }
        val cover = tar("cover.tar", "cover.png")
        TarIndex.create(cover, null, null).extract(File(dir, "cover").apply { mkdirs() })
        assertEquals("png", File(dir, "cover/cover.png").readText())
        val outside = tar("outside.tar", "../outside.png")
        assertThrows(IOException::class.java) { TarIndex.create(outside, null, null).extract(File(dir, "cover")) }
        assertFalse(isOpen(cover) || isOpen(outside))
        dir.deleteRecursively()
    }
}
