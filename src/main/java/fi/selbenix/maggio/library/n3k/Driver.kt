/*
 * Turns a feed of news items into a positioned layout. itemInfos groups runs of related items, can
 * reorder small groups into a two-column flow, and puts title entries before carousel, collection
 * and small-group runs. It then flattens the result into one ItemInfo list. Driver.process sizes
 * that list, assigns columns and places it. When the layout specification asks for
 * placeholder-image omission or uniform heights, the pass computes modifiers from its own result
 * and reruns the whole pipeline with them added.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.Log
import fi.selbenix.common.appconfig.n3k.LayoutModifiers
import fi.selbenix.common.appconfig.n3k.LayoutSpecification
import fi.selbenix.maggio.library.news.NewsArticle
import fi.selbenix.maggio.library.news.NewsItem
import fi.selbenix.maggio.library.news.banner.NewsBannerAd
import fi.selbenix.maggio.library.news.styles.NewsListCellLayoutStyle
import kotlin.math.ceil

class Driver(
    val columnCalc: ColumnPositionCalculator,
    val log: StylingLog,
    val placementCalculator: PlacementCalculator,
    val screenLayouter: ScreenLayouter,
    val sharedState: SharedState,
    val sizeCalculator: SizeCalculator
) {

    /**
     * Reads the keys through sharedState; DriverFactory gives this same SharedState instance to
     * the size and placement calculators.
     */
    val accessedStateKeys: Set<String> get() = sharedState.accessedKeys

    /**
     * Public entry point: builds ItemInfos once and starts the passes with no modifiers; every
     * rerun reuses these same ItemInfos.
     */
    fun process(items: List<NewsItem>, layoutSpec: LayoutSpecification): PlacementOutput {
        return process(itemInfos(items, screenLayouter), layoutSpec, layoutModifiers = StylingLayoutModifiers.empty)
    }

    // Lays out the items; when the result calls for extra modifiers, lays them out again with those added.
    private fun process(
        itemInfos: List<ItemInfo>,
        layoutSpec: LayoutSpecification,
        layoutModifiers: StylingLayoutModifiers = StylingLayoutModifiers.empty,
    ): PlacementOutput {
        // Each pass recomputes sizes from scratch, so the modifier list passed in must hold every
        // modifier collected by earlier passes.
        val sizedItems = sizeCalculator.displayItems(itemInfos, layoutModifiers)
        val columnPositioned = columnCalc.position(sizedItems)

        val removeAdjacentPlaceholderImages = layoutSpec.layoutModifiers.removeAdjacentPlaceholderImages
        // The omit pass runs only before placement and only while no omit modifier is present yet,
        // so the layout is redone at most once for it.
        if (removeAdjacentPlaceholderImages != null && !layoutModifiers.containsOmitPlaceholder) {
            val omitModifiers = makeOmitAdjacentModifiers(removeAdjacentPlaceholderImages, columnPositioned)

            if (omitModifiers.isNotEmpty()) {
                // The rerun returns directly, so it also performs the force-height step below with
                // the omit modifiers already applied.
                return process(itemInfos, layoutSpec, layoutModifiers.adding(omitModifiers))
            }
        }

        val output = placementCalculator.position(columnPositioned)

        // Once any force-height modifier is present this step is skipped, which stops further
        // reruns for uniform height.
        if (!layoutModifiers.containsForceHeight) {
            val carouselForceHeightModifiers = if (layoutSpec.layoutModifiers.forceUniformHeightInCarousel) {
                makeForceHeightModifiers(output.rows.findCarousels())
            } else {
                emptyList()
            }

            // For each forceUniformHeight option, keeps the placed rows whose first article has
            // the option's layout style (and a collection title when requireCollection is set),
            // reducing each row to its articles; only the first article of a row is tested.
            val forceHeightModifiers = layoutSpec.layoutModifiers.forceUniformHeight
                .map { option ->
                    output.rows
                        .map { row -> row.mapNotNull { item -> item.article }.toMutableList() }
                        .filter { row ->
                            row.firstOrNull()?.articleItem?.articleInfo?.article?.let { article ->
                                article.layoutStyle == option.listLayoutStyle &&
                                    (!option.requireCollection || article.collectionTitle != null)
                            } ?: false
                        }
                }
                .flatMap { makeForceHeightModifiers(it) } +
                carouselForceHeightModifiers

            if (forceHeightModifiers.isNotEmpty()) {
                // New force-height modifiers are put ahead of the existing ones, so any omit
                // modifiers collected earlier are kept in the rerun.
                return process(
                    itemInfos,
                    layoutSpec,
                    StylingLayoutModifiers(forceHeightModifiers + layoutModifiers.modifiers),
                )
            }
        }

        return output
    }
}

/**
 * Reduces every row to its articles (mapNotNull never drops a row here) and keeps the rows whose
 * first article is inside a carousel.
 */
private fun List<List<ListPositionedItem>>.findCarousels(): List<List<PositionedArticle>> {
    val articles = mapNotNull { posArticles ->
        posArticles.mapNotNull { it.article }
    }

    return articles.filter { articles ->
        articles.firstOrNull()?.isInsideCarousel == true
    }
}

/**
 * Pipeline: collect children, drop top-level duplicates, split into groups, optionally reorder,
 * build per-group infos, insert titles, flatten.
 */
fun itemInfos(
    items: List<NewsItem>,
    screenLayouter: ScreenLayouter
): List<ItemInfo> {
    // A running article index counted across all groups, not reset per group.
    var articleIndex = 0
    val naturalGroups = splitGroups(
        removeTopLevelDuplicatesOfChildItems(collectChildren(items.toList())).toTypedArray()
    )
    
    val groups = modifiedItemGroups(naturalGroups, screenLayouter)
               
    val naturalInfos = groups.mapIndexed { groupIndex, group ->
        val item1 = group.firstOrNull() ?: return@mapIndexed emptyList()
        // The first item decides the group type; splitGroups never joins an ad to another item, so
        // an ad group holds exactly one item and an article group holds only articles.
        when (item1.itemType) {
            NewsItem.NewsItemType.ARTICLE -> {
                item1 as NewsArticle
                val collectionMemberCount = group.size
                group.mapIndexed { collectionIndex, item ->
                    item as NewsArticle
                    // Order matters: a carousel card whose group's first item has a collection
                    // title counts as carousel before collection. The small-group case tests the
                    // first item's listGroupTitle, not the item's own.
                    val grouping = when {
                        item.listLayoutStyleType == NewsListCellLayoutStyle.CAROUSEL_CARD && item1.collectionTitle != null -> ArticleGrouping.INSIDE_CAROUSEL
                        item.collectionTitle != null -> ArticleGrouping.INSIDE_COLLECTION
                        item.listLayoutStyleType == NewsListCellLayoutStyle.SMALL_GROUP_ITEM && item1.listGroupTitle != null -> ArticleGrouping.INSIDE_SMALL_GROUP
                        else -> ArticleGrouping.UNGROUPED
                    }
                    val info = ArticleInfo(
                        article = item,
                        groupIndex = groupIndex,
                        collectionMemberCount = collectionMemberCount,
                        index = articleIndex++,
                        collectionIndex = collectionIndex,
                        isFirstInCollection = collectionIndex == 0,
                        isLastInCollection = collectionIndex == collectionMemberCount - 1,
                        articleGrouping = grouping,
                        column = collectionIndex % screenLayouter.numberOfColumns
                    )
                    ItemInfo.Article(info)
                }
            }
            NewsItem.NewsItemType.AD -> {
                group.map { item ->
                    ItemInfo.BannerAd(BannerAdInfo(item as NewsBannerAd))
                }
            }
        }
    }
    return insertTitles(naturalInfos).flatten()
}

/**
 * Emits each group as its own list, preceded by a one-entry title list when its first article
 * opens a carousel, a new collection or a small group.
 */
private fun insertTitles(itemGroups: List<List<ItemInfo>>): List<List<ItemInfo>> {
    val output = mutableListOf<List<ItemInfo>>()
    // First article of the most recent article group; ad groups leave it unchanged, so a
    // collection interrupted by an ad gets no second title.
    var currentArticle: NewsArticle? = null

    itemGroups.forEach { currentInfos ->
        val firstItem = currentInfos.firstOrNull()
        if (firstItem is ItemInfo.Article) {
            val info = firstItem.info
            val collectionTitle = info.article.collectionTitle
            val groupTitle = info.article.listGroupTitle
            // True when no article came before or the previous article group has a different
            // collection title, subtitle or icon.
            val isNextArticleDifferentCollection = !(currentArticle?.let { current ->
                areInSameCollection(current, info.article)
            } ?: false)
            // Carousel and small-group titles are added for every such group; only collection
            // titles are suppressed when the collection continues.
            if (info.isInsideCarousel && collectionTitle != null) {
                val title = ItemInfo.Title(TitleInfo(title = collectionTitle, subtitle = null, brandImage = null, type = TitleType.CAROUSEL, articleInfo = info))
                output.addAll(listOf(
                    listOf(title)
                ))
            } else if (info.isInsideCollection && isNextArticleDifferentCollection && collectionTitle != null) {
                val title = ItemInfo.Title(TitleInfo(title = collectionTitle, subtitle = info.article.collectionSubtitle, brandImage = info.article.collectionIconAsset, type = TitleType.COLLECTION, articleInfo = info))
                output.addAll(listOf(
                    listOf(title)
                ))
            } else if (info.isInsideSmallGroup && groupTitle != null) {
                val title = ItemInfo.Title(TitleInfo(title = groupTitle, subtitle = null, brandImage = null, type = TitleType.SMALL_LIST_GROUP, articleInfo = info))
                output.addAll(listOf(
                    listOf(title)
                ))
            }
            currentArticle = info.article
        }
        output.addAll(listOf(currentInfos))
    }

    return output
}

/**
 * Folds over the items carrying the group list and the previous item; an item joins the last group
 * when it should extend from its immediate predecessor, not from the group's first item.
 */
private fun splitGroups(items: Array<NewsItem>): List<List<NewsItem>> =
    items.fold(mutableListOf<MutableList<NewsItem>>() to null as NewsItem?) { (list, last), item ->
        if (last != null && shouldExtendGroup(last, item)) {
            list.last().add(item)
        } else {
            val newList = mutableListOf(item)
            list.add(newList)
        }
        list to item
    }.first

private fun shouldExtendGroup(first: NewsItem, second: NewsItem): Boolean =
    areInSameListGroup(first, second) && areInSameCollection(first, second)

private fun areInSameCollection(first: NewsItem, second: NewsItem): Boolean {
    if (first.itemType == NewsItem.NewsItemType.AD || second.itemType == NewsItem.NewsItemType.AD) return false
    first as? NewsArticle ?: return false
    second as? NewsArticle ?: return false
    // Null collection fields compare equal, so two articles without a collection count as being in
    // the same collection.
    return first.collectionTitle == second.collectionTitle && first.collectionSubtitle == second.collectionSubtitle && first.collectionIconAsset == second.collectionIconAsset
}

private fun areInSameListGroup(first: NewsItem, second: NewsItem): Boolean {
    if (first.itemType == NewsItem.NewsItemType.AD || second.itemType == NewsItem.NewsItemType.AD) return false
    first as? NewsArticle ?: return false
    second as? NewsArticle ?: return false
    // The check is one-sided. If the earlier article's group title is null or empty, any later
    // article of the same layout style matches. If the earlier title is set, the later one must
    // equal it.
    return first.layoutStyle == second.layoutStyle && (first.listGroupTitle.isNullOrEmpty() || first.listGroupTitle == second.listGroupTitle)
}

private fun safeSmallGroupItemReordering(screenLayouter: ScreenLayouter): LayoutModifiers.SmallGroupItemReordering.Rule? {
    // A failure while reading the reordering rule is logged and treated as no reordering rather
    // than stopping the layout.
    return try {
        screenLayouter.smallGroupItemReordering
    } catch (ex: Exception) {
        Log.warn("Error in small group item reordering", ex)
        null
    }
}

private fun modifiedItemGroups(itemGroups: List<List<NewsItem>>, screenLayouter: ScreenLayouter): List<List<NewsItem>> {
    // Without a rule the groups pass through unchanged; the when below has one case per rule.
    val reordering = safeSmallGroupItemReordering(screenLayouter) ?: return itemGroups
    return when (reordering) {
        LayoutModifiers.SmallGroupItemReordering.Rule.FLOW_TWO_COLUMNS -> {
            reorderArticlesIntoTwoColumns(itemGroups)
        }
    }
}

// Reorders small group articles so that they flow down two columns instead of across rows.
private fun reorderArticlesIntoTwoColumns(groups: List<List<NewsItem>>): List<List<NewsItem>> {
    return groups.map { group ->
        val item0 = group.firstOrNull() ?: return@map group
        if (item0 is NewsBannerAd) return@map group
        item0 as? NewsArticle ?: return@map group
        val articles = group.map { it as NewsArticle }
        // Only small-group runs of at least four articles are reordered; other groups are returned
        // as they are.
        if (item0.listLayoutStyleType != NewsListCellLayoutStyle.SMALL_GROUP_ITEM || articles.size < 4) {
            return@map group
        }

        // Example: 5 articles give firstHalfSize 3, left a0,a1,a2 and right a3,a4 plus padding,
        // interleaved as a0,a3,a1,a4,a2.
        val firstHalfSize = ceil(articles.size / 2.0).toInt()

        val columnLeft = articles.take(firstHalfSize)
        val columnRight = ArrayList<NewsArticle?>(articles.drop(firstHalfSize))
        // Pads the right column when the count is odd so zip does not drop the last left article;
        // the require then holds by construction.
        if (columnRight.size < columnLeft.size) {
            columnRight.add(null)
        }

        require(columnLeft.size == columnRight.size)
        val zipped = columnLeft.zip(columnRight)

        val flowedArticles = ArrayList<NewsArticle>()
        zipped.forEach {
            flowedArticles.add(it.first)
            it.second?.let { flowedArticles.add(it) }
        }
        flowedArticles
    }
}

/**
 * Returns null for an empty list; otherwise a single pass finds both bounds.
 */
private fun minMax(values: List<Double>): MinMax? {
    if (values.isEmpty()) return null

    var min = values[0]
    var max = values[0]
    
    for (i in 1 until values.size) {
        min = minOf(values[i], min)
        max = maxOf(values[i], max)
    }
    
    return MinMax(min, max)
}

/**
 * Each list of two or more articles gets one ForceHeight per article at the tallest frame height;
 * lists with fewer than two yield nothing. Example: heights 120, 150, 90 become 150 for all three.
 */
fun makeForceHeightModifiers(positionedArticles: List<List<PositionedArticle>>): List<StylingLayoutModifier> {
    return positionedArticles.flatMap { articles ->
        val heightValues = articles.map { it.positionedItem.frame.height }
        val minMax = if (heightValues.size < 2) null else minMax(heightValues)
        articles.mapNotNull {
            if (minMax != null) {
                StylingLayoutModifier.ForceHeight(it.articleItem.articleInfo.article.originalIndex, minMax.max)
            } else {
                null
            }
        }
    }
}

fun makeOmitAdjacentModifiers(removeAdjacent: LayoutModifiers.AdjacentPlaceholderImageRemoval, columnPositionedItems: List<ColumnPositionedItem>): List<StylingLayoutModifier> {
    // A row matches when, for any configured id, every item in it holds an image with that id
    // whose image is non-null; with no ids nothing matches.
    val pred = removeAdjacent.id.map { rowHasOnlyPlaceholders(it) }.anyPredicate()
    // Rows are keyed by the item's row number, and items with a null row share one group.
    val rows = columnPositionedItems.groupBy { it.row }.filter(pred)
    if (rows.isEmpty()) {
        return emptyList()
    }
    // Non-article items give null indexes, which are dropped before building OmitPlaceholder
    // modifiers.
    val omitIndexes = rows.values.flatMap { it.map { it.item.article?.articleInfo?.article?.originalIndex } }
    return omitIndexes.filterNotNull().map { StylingLayoutModifier.OmitPlaceholder(it) }
}

private fun image(id: String): (DisplayItem) -> DisplayItem.Image? {
    // Searches depth-first through Styling children and returns the first matching image in child
    // order; every child is searched before the first match is picked.
    fun findImage(item: DisplayItem): DisplayItem.Image? {
        return when (item) {
            is DisplayItem.Text, is DisplayItem.Spacer, is DisplayItem.Rectangle, is DisplayItem.Video -> {
                null
            }
            is DisplayItem.Image -> {
                if (item.id == id) item else null
            }
            is DisplayItem.Styling -> {
                item.children.map { findImage(it) }.firstOrNull { it != null }
            }
        }
    }
    return { findImage(it) }
}

private fun rowHasOnlyPlaceholders(id: String): (Map.Entry<Int?, List<ColumnPositionedItem>>) -> Boolean =
    image(id).let { findImage ->
        { element ->
            element.value.all { findImage(it.displayItem)?.image != null }
        }
    }

/**
 * Combines predicates with OR, so an empty list gives a predicate that is always false.
 */
private fun <T> List<(T) -> Boolean>.anyPredicate(): (T) -> Boolean {
    val predicates = this
    return { predicates.any { pred -> pred(it) } }
}
