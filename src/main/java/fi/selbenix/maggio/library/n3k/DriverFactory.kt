/*
 * Builds a Driver for one view and layout specification. It first needs a ScreenLayouter; when
 * none can be made, it logs a warning and returns null before building anything else. A single set
 * of date formatters, function environment, scaler, Analytics and SharedState is created per call.
 * That set is passed to both the size and placement calculators, so the state keys the Driver
 * reports come from the same instance they use.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.analytics.EventWriter
import fi.selbenix.common.appconfig.n3k.LayoutSpecification
import fi.selbenix.common.interfaces.Clock
import fi.selbenix.common.sharedstate.SharedStateStorage
import fi.selbenix.maggio.library.news.NewsArticleDateFormatting

data class DriverFactory constructor(
    val newsDateFormatter: NewsArticleDateFormatting,
    val clock: Clock,
    val analyticsHandler: EventWriter,
    val typefaceMetrics: TypefaceMetrics,
    val savedArticles: SavedArticles,
    val sharedStateStorage: SharedStateStorage,
) {

    fun makeDriver(
        assetAccess: AssetAccess,
        layoutSpec: LayoutSpecification,
        log: StylingLog,
        sdkIntegrations: SDKIntegrations,
        sectionInfo: FeedSectionInfo,
        textScale: Double,
        userIsSignedInProvider: UserIsSignedInProvider,
        viewInfo: ViewInfo,
    ): Driver? {
        // Date formatters are derived once from the specification and shared by the screen
        // layouter and both calculators.
        val dateFormatters = DateFormatters.makeFromLayoutSpec(layoutSpec)

        // The same environment instance is handed to the screen layouter and to both calculators.
        val liveFunctionEnvironment = LiveFunctionEnvironment(userIsSignedInProvider = userIsSignedInProvider)

        // The screen layouter must exist before the other parts, since it is passed to the column
        // calculator and both calculators and also supplies the rounder.
        val screenLayouter = ScreenLayouter.make(
            assetAccess = assetAccess,
            dateFormatters = dateFormatters,
            functionEnvironment = liveFunctionEnvironment,
            layoutSpec = layoutSpec,
            log = log,
            sectionInfo = sectionInfo,
            textScale = textScale,
            viewInfo = viewInfo,
            typefaceMetrics = typefaceMetrics,
        ) ?: run {
            log.warn("Couldn't find a screen layout for view", extraContext = mapOf("viewInfo" to viewInfo))
            return null
        }

        // Scales by both the view's screen scale and the user's text scale; the same scaler goes
        // into the default context and both calculators.
        val scaler = ValueScaler(screenScale = viewInfo.scale, textScale = textScale)
        // The default context starts with an empty font list and the empty namespace.
        val defaultContext = DefaultContext(
            assetAccess = assetAccess,
            dateFormatters = dateFormatters,
            fonts = Fonts(emptyList()),
            scaler = scaler,
            namespace = EmptyNamespace,
            typefaceMetrics = typefaceMetrics,
        )

        val articlePlacementAnalytics = Analytics(analyticsHandler)
        val sharedState = SharedState(sharedStateStorage)

        // Returns the same default context object on every call instead of creating a new one.
        val placeCalc = { defaultContext }

        // Both calculators get the same analytics, shared state, screen layouter and typeface
        // metrics; only the placement calculator gets the rounder and the context provider.
        return Driver(
            columnCalc = ColumnPositionCalculator(screenLayouter),
            log = log,
            placementCalculator = PlacementCalculator(
                analytics = articlePlacementAnalytics,
                assetAccess = assetAccess,
                dateFormatters = dateFormatters,
                environment = liveFunctionEnvironment,
                layoutSpec = layoutSpec,
                log = log,
                placeCalc = placeCalc,
                rounder = screenLayouter.makeRounder(),
                scaler = scaler,
                screenLayouter = screenLayouter,
                sdkIntegrations = sdkIntegrations,
                sharedState = sharedState,
                typefaceMetrics = typefaceMetrics,
            ),
            screenLayouter = screenLayouter,
            sharedState = sharedState,
            sizeCalculator = SizeCalculator.make(
                analytics = articlePlacementAnalytics,
                articleDateFormatter = newsDateFormatter,
                assetAccess = assetAccess,
                dateFormatters = dateFormatters,
                environment = liveFunctionEnvironment,
                layoutSpec = layoutSpec,
                log = log,
                scaler = scaler,
                screenLayouter = screenLayouter,
                sharedState = sharedState,
                typefaceMetrics = typefaceMetrics,
                viewInfo = viewInfo,
                savedArticles = savedArticles,
                sdkIntegrations = sdkIntegrations,
            ),
        )
    }
}
