/*
 * Reads the issue manifest through the file source and turns it into an EditionsReaderModel. Each
 * page gets its file paths, its numbering and analytics defaults, and, when a content data file
 * exists, crosswords and links. Every page shares the edition-wide page sizes. The pages are then
 * grouped into spreads by EditionsReaderModel.spreadsOf. All reading is blocking, and failures
 * surface as exceptions for the caller.
 */
package fi.selbenix.editions.reader.editions

import androidx.compose.ui.unit.IntSize
import fi.selbenix.editions.reader.loading.ContentDataLoader
import fi.selbenix.editions.reader.model.IssueFileSource
import fi.selbenix.editions.reader.model.ReaderTemporaryAPI
import fi.selbenix.editions.reader.rendering.RuleEngine
import java.util.UUID
import org.json.JSONObject

/**
 * Reads the reader model from the package's `issue.json`:
 * `{"id", "title", "max_zoom_factor", "page_size": [w, h], "original_page_size": [w, h],
 *   "pages": [{"id", "number", "title", "kicker", "analytics_id", "mdf", "bitmap_store",
 *   "text_store", "thumbnail", "content_data", "no_ads_after"}], "ad_slot"}`;
 * page titles and kickers make the table of contents.
 */
@OptIn(ReaderTemporaryAPI::class)
object EditionsReaderModelLoader {
    /**
     * This blocks on file I/O. It throws IllegalStateException when the manifest is missing,
     * JSONException when a required key (sizes, pages, page id or a store path) is missing, and
     * IllegalArgumentException for a malformed UUID.
     */
    fun load(fileSource: IssueFileSource, productTag: String?): EditionsReaderModel {
        val json = fileSource.fileStream(RuleEngine.MANIFEST_PATH)?.use { String(it.readBytes(), Charsets.UTF_8) }
            ?: throw IllegalStateException("No ${RuleEngine.MANIFEST_PATH} in the issue")
        val root = JSONObject(json)
        // Only the first two entries of the array are read; for example, [768, 1024] gives
        // IntSize(768, 1024).
        fun size(key: String) = root.getJSONArray(key).let { IntSize(it.getInt(0), it.getInt(1)) }
        val pageSize = size("page_size")
        val originalSize = size("original_page_size")
        val pagesJson = root.getJSONArray("pages")
        // Defaults follow the position in the array: a third page without "number" or
        // "analytics_id" gets page number 3 and analytics id "3".
        val pages = (0 until pagesJson.length()).map { index ->
            val page = pagesJson.getJSONObject(index)
            // A missing or empty content_data key, or a file that cannot be opened, leaves the
            // page without crosswords and with null links.
            val contentData = page.optString("content_data").ifEmpty { null }?.let { path ->
                fileSource.fileStream(path)?.use { ContentDataLoader().loadContentData(it) }
            }
            Page(
                id = UUID.fromString(page.getString("id")),
                pageNumber = page.optInt("number", index + 1),
                title = page.optString("title").ifEmpty { null },
                kicker = page.optString("kicker").ifEmpty { null },
                analyticsId = page.optString("analytics_id", "${index + 1}"),
                size = pageSize,
                originalSize = originalSize,
                paths = EditionPageFilePaths(
                    fileSource,
                    page.getString("mdf"),
                    page.getString("bitmap_store"),
                    page.getString("text_store"),
                    page.getString("thumbnail"),
                ),
                noAdsAfter = page.optBoolean("no_ads_after"),
                crosswordsModel = contentData?.crosswords,
                links = contentData?.links?.map {
                    // The link area is stored as its left and top corner plus its width and
                    // height, in the same page points as the area.
                    EditionsLink(it.area.left, it.area.top, it.area.width(), it.area.height(), it.url.toString())
                },
            )
        }
        // A missing max_zoom_factor falls back to 4.0; a missing title becomes an empty string,
        // because optString is used.
        val edition = LegacyEdition(
            id = UUID.fromString(root.getString("id")),
            title = root.optString("title"),
            productTag = productTag,
            maxZoomFactor = root.optDouble("max_zoom_factor", 4.0).toFloat(),
        )
        // An empty or missing ad_slot becomes null, and a null slot turns off both static and
        // dynamic ads in the activity.
        return EditionsReaderModel(edition, EditionsReaderModel.spreadsOf(pages), pageSize, originalSize, root.optString("ad_slot").ifEmpty { null })
    }
}
