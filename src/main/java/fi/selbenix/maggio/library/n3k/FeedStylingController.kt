package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.ColorGroup
import fi.selbenix.common.appconfig.n3k.LayoutSpecification
import fi.selbenix.maggio.library.news.NewsItem
import fi.selbenix.maggio.library.news.NewsListIndex

/**
 * Lays out one news feed section: feed items and the layout spec, for a view of a size and a
 * text scale, give a LayoutOutput. The driver is made again only when the spec, view, section or
 * text scale change. Heights reported for banner ads (changeItemHeight) are kept and applied to
 * every later layout; listeners hear of each new output.
 */
class FeedStylingController(factory: DriverFactory) {
    val driverFactory: DriverFactory = factory

    private data class DriverKey(
        val layoutSpec: LayoutSpecification,
        val sectionInfo: FeedSectionInfo,
        val textScale: Double,
        val viewInfo: ViewInfo,
    )

    private var driver: Pair<DriverKey, Driver>? = null
    private var lastOutput: LayoutOutput? = null
    private val bannerHeights = mutableMapOf<String, Double>()

    var layoutOutputListener: ((LayoutOutput) -> Unit)? = null

    val layoutOutput: LayoutOutput?
        get() = lastOutput

    /**
     * Null when no screen layout fits the view.
     */
    fun layout(
        items: List<NewsItem>,
        layoutSpec: LayoutSpecification,
        assetAccess: AssetAccess,
        viewInfo: ViewInfo,
        sectionInfo: FeedSectionInfo,
        textScale: Double,
        sdkIntegrations: SDKIntegrations = SDKIntegrations(),
        userIsSignedInProvider: UserIsSignedInProvider = UserIsSignedInProvider { false },
        log: StylingLog = StylingLog(),
    ): LayoutOutput? {
        val key = DriverKey(layoutSpec, sectionInfo, textScale, viewInfo.copy())
        val current = driver?.takeIf { it.first == key }?.second
            ?: driverFactory.makeDriver(
                assetAccess, layoutSpec, log, sdkIntegrations, sectionInfo, textScale, userIsSignedInProvider, key.viewInfo,
            )?.also { driver = key to it }
            ?: return null
        val placement = current.process(items, layoutSpec)
        val output = LayoutOutput(
            accessedStateKeys = current.accessedStateKeys,
            backgroundColor = current.screenLayouter.backgroundColor?.let { ColorGroup(dark = it.dark, light = it.light) },
            positionedItems = withBannerHeights(placement.rows),
            stickyItem = placement.stickyItem,
        )
        lastOutput = output
        layoutOutputListener?.invoke(output)
        return output
    }

    /**
     * A banner ad's view reports its real height (in points): the rows below it move.
     */
    internal fun changeItemHeight(index: NewsListIndex, height: Double) {
        val output = lastOutput ?: return
        val banner = output.positionedItems.getOrNull(index.row)?.getOrNull(index.item) as? ListPositionedItem.BannerAd ?: return
        if (banner.positionedItem.frame.height == height) return
        bannerHeights[banner.bannerAd.bannerAdItem.bannerAdInfo.bannerAd.id] = height
        val changed = output.copy(positionedItems = withBannerHeights(output.positionedItems))
        lastOutput = changed
        layoutOutputListener?.invoke(changed)
    }

    private fun withBannerHeights(rows: List<List<ListPositionedItem>>): List<List<ListPositionedItem>> {
        if (bannerHeights.isEmpty()) return rows
        var shift = 0.0
        return rows.map { row ->
            val oldBottom = row.maxOfOrNull { it.positionedItem.frame.maxY } ?: 0.0
            val moved = row.map { item ->
                val height = (item as? ListPositionedItem.BannerAd)?.let { bannerHeights[it.bannerAd.bannerAdItem.bannerAdInfo.bannerAd.id] }
                item.moved(shift, height)
            }
            shift = (moved.maxOfOrNull { it.positionedItem.frame.maxY } ?: 0.0) - oldBottom
            moved
        }
    }

    private fun ListPositionedItem.moved(dy: Double, height: Double?): ListPositionedItem {
        val old = positionedItem
        val frame = old.frame.moving(0.0, dy).let { if (height != null) it.copy(height = height) else it }
        val item = old.copy(frame = frame)
        return when (this) {
            is ListPositionedItem.EmptyVerticalSpace -> copy(emptyVerticalSpace = emptyVerticalSpace.copy(positionedItem = item))
            is ListPositionedItem.BannerAd -> copy(bannerAd = bannerAd.copy(positionedItem = item))
            is ListPositionedItem.SectionTitle -> copy(title = title.copy(positionedItem = item))
            is ListPositionedItem.Article -> copy(positionedArticle = positionedArticle.copy(positionedItem = item))
        }
    }
}

/**
 * Hands out a new FeedStylingController for each news list.
 */
class FeedStylingControllerProvider {
    lateinit var factory: () -> FeedStylingController
}

/**
 * Returns images in depth-first order; images nested in a Styling item appear where that Styling
 * item stood.
 */
internal fun findImages(items: List<PositionedArticle>): List<DisplayItem.Image> {
    val displayItems = items.map(PositionedArticle::positionedItem).map(PositionedItem::displayItem)
    return findDisplayItemImages(displayItems)
}

private fun findDisplayItemImages(items: List<DisplayItem>): List<DisplayItem.Image> {
    val imageList = mutableListOf<DisplayItem.Image>()

    // Styling items are searched recursively through their children
    items.forEach { items ->
        when(items) {
            is DisplayItem.Image -> {
                imageList.add(items)
            }
            is DisplayItem.Styling -> {
                // Recursion goes as deep as the Styling nesting does.
                imageList.addAll(findDisplayItemImages(items.children))
            }
            is DisplayItem.Video,
            is DisplayItem.Text,
            is DisplayItem.Rectangle,
            is DisplayItem.Spacer -> { /* Nothing to do here */ }
        }
    }

    return imageList
}
