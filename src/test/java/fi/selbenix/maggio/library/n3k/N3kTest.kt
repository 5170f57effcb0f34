/*
 * Builds a layout spec in the engine's JSON expression form with small string helpers, parses it
 * once, and lays out four articles through DriverFactory and FeedStylingController at two view
 * widths. The wide run checks column placement from the first screen layout, references to the
 * parent's and a sibling's frame, a template call, and both layout modifiers. The narrow run falls
 * through to the always-true screen layout. A third test evaluates single expressions against a
 * hand-made context with scaling and standard functions.
 */
package fi.selbenix.maggio.library.n3k

import com.google.gson.GsonBuilder
import fi.selbenix.common.analytics.Event
import fi.selbenix.common.analytics.EventWriter
import fi.selbenix.common.appconfig.n3k.ExpressionTreeNode
import fi.selbenix.common.appconfig.n3k.registerTypeAdapters
import fi.selbenix.common.interfaces.Clock
import fi.selbenix.common.sharedstate.SharedStateStorage
import fi.selbenix.maggio.library.assetpacks.AssetPack
import fi.selbenix.maggio.library.news.NewsArticle
import java.util.Date
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// The spec's own JSON form of expressions.
private fun num(n: Number) = """{"atom":{"number":$n}}"""
private fun unit(n: Number, u: String) = """{"atom":{"numberAndUnit":{"number":$n,"unit":"$u"}}}"""
private fun op(o: String, a: String, b: String) = """{"operation":{"op":"$o","p1":$a,"p2":$b}}"""
/**
 * Nests the path from the outside in: each part becomes a name whose specifier holds the rest, and
 * the innermost specifier is the tail or JSON null. For example, ["view","width"] gives view, then
 * width, then null.
 */
private fun spec(parts: List<String>, tail: String?): String =
    if (parts.isEmpty()) tail ?: "null" else """{"name":{"name":"${parts[0]}","specifier":${spec(parts.drop(1), tail)}}}"""
/**
 * The first part becomes the reference name. ref("self.view.width") is self with the specifier
 * chain view to width, and a single part with no tail has no specifier key at all.
 */
private fun ref(path: String, tail: String? = null): String {
    val parts = path.split(".")
    val s = if (parts.size == 1) tail else spec(parts.drop(1), tail)
    return """{"atom":{"reference":{"name":"${parts[0]}"${if (s != null) ""","specifier":$s""" else ""}}}}"""
}
/**
 * A call is a reference whose innermost specifier is a call node, so call("double", num(4)) runs
 * the double template with n = 4.
 */
private fun call(path: String, vararg args: String) = ref(path, """{"call":{"parameters":[${args.joinToString(",")}]}}""")

/**
 * From 600 wide, the first screen layout gives columns of 280 with 20 between them and 10 at the
 * sides; narrower views get the always-true second one. The article padding top is double(4) = 8,
 * and the badge sits 30 in from the parent's right edge, at the bottom of thumb.
 */
private val SPEC = """{
 "screenLayouts": [
   {"conditional": ${op(">=", ref("self.view.width"), num(600))}, "content": {"columns": {"width": ${num(280)}, "separator": ${num(20)}, "sides": ${num(10)}}}},
   {"conditional": ${ref("true")}, "content": {"backgroundColor": ${ref("whiteColor")}}}],
 "textStyles": {"headline": {"family":"system","weight":700,"size": ${unit(20, "sp")}, "color":{"value":{"light":{"r":0,"g":0,"b":0,"a":1},"dark":{"r":1,"g":1,"b":1,"a":1}}}}},
 "templates": [{"double": {"parameters":["n"], "body":{"expression": ${op("*", ref("n"), num(2))}}}}],
 "articleLayouts": [{"conditional": ${ref("true")}, "content": {"padding":{"top":${call("double", num(4))},"bottom":${num(8)}}, "container": {"content":[
   {"id":"thumb","height":${num(100)},"image":{"url": ${ref("self.article.image_url")}, "placeholder": {"atom":{"string":"https://example.invalid/p.png"}}}},
   {"id":"title","text":{"text": ${ref("self.article.title")}, "textStyle": ${ref("headline")}}},
   {"id":"badge","x": ${op("-", ref("parent.width"), num(30))}, "y": ${ref("thumb.maxY")}, "width": ${num(30)}, "height": ${num(10)}, "rectangle": {"color": ${ref("redColor")}}}]}}}],
 "titleLayouts": [{"conditional": ${ref("true")}, "content": {"container": {"content": [{"height": ${num(40)}, "text": {"text": ${ref("self.titleInfo.title")}, "textStyle": ${ref("headline")}}}]}}}],
 "layoutModifiers": {"removeAdjacentPlaceholderImages": {"id": ["thumb"]}, "forceUniformHeight": [{"requireCollection": true}]}
}"""

/** The n3k engine as StandaloneApp joins it: DriverFactory -> FeedStylingController.layout. */
@RunWith(RobolectricTestRunner::class)
class N3kTest {
    /**
     * The !! makes construction fail if the spec doesn't process.
     */
    private val spec = processAsset(SPEC.toByteArray())!!
    private val assets = AssetAccess.newWithAssetPack(AssetPack.noAssetPack())

    private fun article(i: Int, title: String, collection: String?, image: Boolean) = NewsArticle(
        feedPublisherId = "a$i", title = title, date = Date(1700000000000L), feedOriginalIndex = i, collectionTitle = collection,
        rawValues = if (image) mutableMapOf("image_url" to "https://example.invalid/$i.jpg") else mutableMapOf(),
    )

    private fun layout(width: Double): LayoutOutput {
        val factory = DriverFactory({ "date" }, Clock { 0L }, object : EventWriter { override fun write(event: Event) {} }, TypefaceMetrics(), SavedArticles(), SharedStateStorage())
        // Three articles share the collection "Top" and one has none; only the first two carry
        // image_url, so the other two show only the placeholder image.
        val items = listOf(
            article(0, "A short one", "Top", true),
            article(1, "A longer title that wraps over several lines of a column", "Top", true),
            article(2, "Third", "Top", false),
            article(3, "Lonely", null, false),
        )
        return FeedStylingController(factory).layout(items, spec, assets,
            ViewInfo(ColorMode.LIGHT, 2.0, LayoutRect(0.0, 0.0, width, 800.0)), FeedSectionInfo("front"), 1.0)!!
    }

    @Test fun feedLaidOutInTwoColumnsWithTitleAndModifiers() {
        val rows = layout(600.0).positionedItems
        assertTrue(rows[0][0] is ListPositionedItem.SectionTitle)
        val (left, right) = rows[1].map { it.positionedItem }
        // Left column x is the side margin, 10; right column x is 10 + 280 + 20 = 310.
        assertEquals(10.0, left.frame.x, 0.01)
        assertEquals(310.0, right.frame.x, 0.01)
        // forceUniformHeight: the short title's item grows to its neighbour's height
        assertEquals(left.frame.height, right.frame.height, 0.01)
        // references to the parent and a sibling, the template's padding (4 * 2)
        val badge = left.children.first { it.nodeId == "badge" }.frame
        // x = parent.width - 30 = 280 - 30 = 250.
        assertEquals(250.0, badge.x, 0.01)
        // y = thumb.maxY = the padding top of 8 (from double(4)) + thumb height 100 = 108.
        assertEquals(108.0, badge.y, 0.01)
        // the row showing only a placeholder image loses it; rows with real images keep theirs
        assertTrue(rows[2][0].positionedItem.children.none { it.nodeId == "thumb" })
        assertTrue(left.children.any { it.nodeId == "thumb" })
    }

    @Test fun narrowViewTakesTheOneColumnScreenLayout() {
        val output = layout(400.0)
        // Under 600 the width condition fails, and each of the five rows holds a single item.
        assertEquals(5, output.positionedItems.size)
        assertTrue(output.positionedItems.all { it.size == 1 })
        // The background color comes from the fallback layout's whiteColor.
        assertNotNull(output.backgroundColor)
    }

    @Test fun expressionsAndTheirErrors() {
        // ValueScaler's second value, 1.5, is the scale that sp units get in the check below.
        val ctx = DefaultContext(assets, DateFormatters.makeFromLayoutSpec(spec), Fonts(emptyList()), ValueScaler(2.0, 1.5),
            MapNamespace(makeStandardFunctionsMap(object : FunctionEnvironment {
                override val locale = Locale.US
                override val isSignedIn = false
            }) + mapOf("self" to mapOf("w" to 100))), TypefaceMetrics())
        // The engine's adapters let Gson build an ExpressionTreeNode from the helper JSON.
        val gson = GsonBuilder().also { registerTypeAdapters(it) }.create()
        fun eval(json: String) = evaluate(gson.fromJson(json, ExpressionTreeNode::class.java), ctx)
        // max(self.w, 50) + 40sp, sp scaled by the text scale
        assertEquals(160.0, eval(op("+", call("max", ref("self.w"), num(50)), unit(40, "sp"))) as Double, 0.001)
        // Two integer atoms give the Int 7, not a Double.
        assertEquals(7, eval(op("+", num(3), num(4))))
        try {
            // An unknown name throws MissingReferenceValue; fail() catches the case where
            // evaluation returns anyway.
            eval(ref("nope.x"))
            fail()
        } catch (expected: EvaluationError.MissingReferenceValue) {
        }
    }
}
