/*
 * Tests the paywall's pieces against the local backend and in-process fakes. Access states come
 * from NewsPaywall, fed by a lambda that turns each article into a feed article, a meter config
 * parsed with Gson, and an EntitlementsProvider whose endpoint URL is read from the served app
 * configuration and whose token is an unsigned JWT built here. Purchases go through
 * PurchaseManager, either with no billing service or with FakeBilling handed in through its
 * factory lambda, and its events are recorded by a dynamic proxy. PurchaseFlowTest opens a
 * purchase link from the app's start and drives the web page's JavaScript bridge.
 */
package fi.selbenix.maggio.library.paywall

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.WebView
import androidx.startup.InitializationProvider
import com.android.billingclient.api.*
import com.google.gson.Gson
import fi.selbenix.common.Optional
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.billing.InAppBillingProduct
import fi.selbenix.maggio.library.billing.PurchaseManager
import fi.selbenix.maggio.library.billing.PurchaseManagerFactory
import fi.selbenix.maggio.library.billing.purchaseWithSubscriptionUpgradeCheck
import fi.selbenix.maggio.library.entitlements.*
import fi.selbenix.maggio.library.news.NewsArticle
import fi.selbenix.maggio.library.news.NewsArticleFeedArticle
import fi.selbenix.maggio.library.paywall.NewsArticleAccessState.*
import fi.selbenix.maggio.library.standalone.R as StandaloneR
import fi.selbenix.maggio.library.ui.LaunchActivity
import fi.selbenix.maggio.library.ui.LibraryActivity
import fi.selbenix.test.follow
import fi.selbenix.test.pumpUntil
import fi.selbenix.test.startBackend
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import java.io.File
import java.lang.reflect.Proxy
import java.util.Base64
import kotlinx.coroutines.MainScope
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.RuntimeEnvironment

/** Meter and access states, entitlements from the server, and purchases through Play billing. */
@RunWith(RobolectricTestRunner::class)
class PaywallTest {
    /**
     * A new backend is started for each test instance and stopped in tearDown.
     */
    private val server = startBackend()
    private val app = RuntimeEnvironment.getApplication()
    /** The app configuration the stand-in serves; its entitlements server holds "news" for u1 and has revoked u2. */
    private val served = File("stubs/data/appconfig/default.json").readText()

    @After fun tearDown() = server.stop()

    /**
     * Builds header.payload.signature with URL-safe Base64 and no padding; the third part is a
     * fixed literal, so nothing here signs the token. For example jwt("u1") carries sub u1 and an
     * empty entitlements array, and jwt(null, "news") leaves sub out, as org.json drops a null
     * value on put.
     */
    private fun jwt(sub: String?, vararg entitlements: String): String {
        val enc = Base64.getUrlEncoder().withoutPadding()
        val payload = JSONObject().put("sub", sub).put("entitlements", org.json.JSONArray(entitlements.toList()))
        return enc.encodeToString("{\"alg\":\"none\"}".toByteArray()) + "." + enc.encodeToString(payload.toString().toByteArray()) + ".s"
    }

    /**
     * The gateway's token starts as the given JWT; the endpoint URL comes from the
     * entitlements_url of the served configuration, so requests reach the backend.
     */
    private fun entitlements(token: String?): EntitlementsProvider {
        val gateway = object : TokenGateway { override var token: String? = token }
        return EntitlementsProvider(
            EntitlementsEndpoint.create(JSONObject(served).getString("entitlements_url"), null), Provider.static.urlAsyncFactory,
            gateway, UserProfilePurchasedProductsGateway, Gson(), EntitlementsAnalyticsDataStore(app, Gson()), { true }, MainScope(),
        )
    }

    /**
     * For example meterConfig(2) allows 2 free articles per week, and with the plural texts the
     * remaining count reads "2 free articles left".
     */
    private fun meterConfig(free: Int, period: String = "week") = Gson().fromJson(
        """{"free_articles_for_period":$free,"calendar_period":"$period","display_config":{"meter_free_articles_text":{"one":"%d free article left","other":"%d free articles left"}}}""",
        NewsPaywallMeterConfig::class.java,
    )

    /**
     * Keeps the latest emitted state and pumps the main looper until there is one, so an
     * asynchronous Single still yields a value.
     */
    private fun state(paywall: NewsPaywall, article: NewsArticle): NewsArticleAccessState {
        var state: NewsArticleAccessState? = null
        paywall.accessStateForArticle(article).subscribe { s -> state = s }
        pumpUntil { state != null }
        return state!!
    }

    @Test fun meteredArticlesOpenUntilFreeArticlesRunOutThenPaywall() {
        // Every article maps to a metered feed article needing "news", and the provider has no
        // token, so only the meter can open them.
        val feed = { a: NewsArticle -> Single.just(NewsArticleFeedArticle(publisherId = a.publisherId, accessEntitlements = listOf("news"), metered = true)) }
        val paywall = NewsPaywall.create(app, meterConfig(2), feed, entitlements(null), CompositeDisposable())
        val (a, b, c) = listOf("a", "b", "c").map { NewsArticle(feedPublisherId = it) }
        var stateChanges = 0
        // Counts the paywall's state-change callbacks across the requests below.
        val listener = object : NewsPaywallStateListener { override fun newsPaywallDidChangeState(newsPaywall: NewsPaywall) { stateChanges++ } }.also(paywall::addStateListener)
        assertEquals(CanBeAccessedViaMeteredPaywall, state(paywall, a))
        assertEquals("2 free articles left", paywall.remainingFreeArticlesStateText)
        // Reading a twice and then b: the repeat of a is expected to use no new free article, so
        // the count is 2, not 3.
        for (article in listOf(a, a, b)) {
            paywall.requestMeteredAccessToArticle(article)
            pumpUntil { paywall.paymeterConsumedByArticle(article) }
        }
        assertEquals(2, paywall.numberOfUsedFreeArticles)
        // a stays open through the meter, while c, a third article, finds 2 of 2 free articles
        // used.
        assertEquals(HasAccess(NewsArticleAccessSource.Meter), state(paywall, a))
        assertEquals(MeteredPaywallFull, state(paywall, c))
        paywall.requestMeteredAccessToArticle(c)
        // A refused request changes nothing to wait for, so the looper is idled once instead of
        // pumped until a condition holds.
        org.robolectric.shadows.ShadowLooper.idleMainLooper()
        assertFalse(paywall.paymeterConsumedByArticle(c))
        // Two changes are expected over a, a, b and c, the number of articles that actually used a
        // free article.
        assertEquals(2, stateChanges)
        // The count survives in the app's store and starts again in the next period.
        var now = System.currentTimeMillis()
        // A new meter over the same SharedPreferences store, with a clock lambda reading now so
        // the test can move time; the last lambda ignores its arguments.
        val nextMeter = NewsPaywallMeter(meterConfig(2), SharedPreferencesMeterDataStore(app), { now }) { _, _ -> }
        assertEquals(2, nextMeter.numberOfUsedFreeArticles())
        // With the limit already reached, using a free article does not give c access.
        nextMeter.useFreeArticle("c")
        assertFalse(nextMeter.hasAccessTo("c"))
        // 8 × 24 × 3600 × 1000 = 691,200,000 ms, eight days, which passes a weekly period boundary
        // whatever day the test runs.
        now += 8L * 24 * 3600 * 1000
        assertEquals(0, nextMeter.numberOfUsedFreeArticles())
        // Access to a belonged to the old period, so in the new one it is gone along with the
        // count.
        assertFalse(nextMeter.hasAccessTo("a"))
    }

    @Test fun entitlementsRefreshedWithTokenChangeWhatOpens() {
        val provider = entitlements(jwt("u1"))
        // A meter of 0 free articles and prefersOverlayPaywall make the overlay paywall the state
        // until entitlements arrive.
        val feed = { a: NewsArticle -> Single.just(NewsArticleFeedArticle(publisherId = a.publisherId, accessEntitlements = listOf("news"), prefersOverlayPaywall = true)) }
        val paywall = NewsPaywall.create(app, meterConfig(0), feed, provider, CompositeDisposable())
        val article = NewsArticle(feedPublisherId = "premium")
        assertEquals(NeedsPremiumAccessWithPaywallOverlay, state(paywall, article))
        val jwts = mutableListOf<Optional<String>>()
        provider.jwtObservable.subscribe { jwts += it }
        // The refresh reports true; the JWT observable then emitting shows the response was
        // handled.
        assertTrue(provider.refreshEntitlementsIgnoringExpiry())
        pumpUntil { jwts.isNotEmpty() }
        assertEquals(listOf("news"), provider.currentEntitlements)
        assertEquals(HasAccess(NewsArticleAccessSource.Entitlements), state(paywall, article))
        // The token is rebuilt from the same arguments to compare with the Authorization header
        // the provider sent to /entitlements.
        assertEquals("Bearer " + jwt("u1"), server.received.first { it.path == "/entitlements" }.headers["authorization"])
    }

    @Test fun refreshWithCallbackDuringARunningRefreshCompletes() {
        val provider = entitlements(jwt("u1"))
        // The first refresh is still running when the callback form is called, and that second
        // call must still complete.
        assertTrue(provider.refreshEntitlementsIgnoringExpiry())
        var done = false
        provider.refreshEntitlementsIgnoringExpiryWithCallback().subscribe { _ -> done = true }
        pumpUntil { done }
        assertEquals(listOf("news"), provider.currentEntitlements)
    }

    @Test fun unauthorizedWithLogoutHeaderForcesLogout() {
        // A token without a user gets a plain 401; a revoked user's gets the logout header.
        for ((token, forced) in listOf(jwt(null, "news") to 0, jwt("u2", "news") to 1)) {
            val provider = entitlements(token)
            var unauthorized = 0
            val updates = mutableListOf<EntitlementsUpdate>()
            provider.unauthorizedResponseObservable.subscribe { unauthorized++ }
            provider.entitlementsUpdate.subscribe { updates += it }
            provider.refreshEntitlementsIgnoringExpiry()
            // Each iteration builds a new provider, so updates holds only this token's result.
            pumpUntil { updates.isNotEmpty() }
            assertTrue(updates.single() is EntitlementsUpdate.Failure)
            assertEquals(forced, unauthorized)
            // After the failure the provider still reports ["news"], the list both tokens carry in
            // their entitlements claim.
            assertEquals(listOf("news"), provider.currentEntitlements)
        }
    }

    /** Records the [PurchaseManager.Events] calls by name. */
    private fun events(seen: MutableList<String>) = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(PurchaseManager.Events::class.java)) { _, m, _ ->
        seen += m.name; null
    } as PurchaseManager.Events

    /**
     * No billing client is supplied, so the manager uses Play billing, which is absent under
     * Robolectric.
     */
    @Test fun purchasesAnswerUnpaidWithoutBillingService() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val seen = mutableListOf<String>()
        val manager = PurchaseManagerFactory(arrayOf("monthly")).create(activity, events(seen))
        manager.restorePurchases()
        // Waits for either restore outcome, so a wrongful success fails the assertions below
        // instead of timing out.
        pumpUntil { "onRestoreFailed" in seen || "onRestoreCompleted" in seen }
        // The recorded names are the failure message, showing which events fired.
        assertTrue(seen.toString(), "onRestoreFailed" in seen && "onSubscriptionProductsFailed" in seen)
        assertFalse(seen.any { it == "onPurchaseCompleted" || it == "onRestoreCompleted" })
    }

    /** A Play billing client written for the test: it holds [purchases] of type SUBS and records what the app does. */
    private class FakeBilling(val purchases: MutableList<JSONObject>) : BillingClient() {
        /**
         * Every callback in FakeBilling runs synchronously on the calling thread with the same OK
         * result.
         */
        val acknowledged = mutableListOf<String>()
        val launched = mutableListOf<BillingFlowParams>()
        private val ok = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build()
        override fun startConnection(l: BillingClientStateListener) = l.onBillingSetupFinished(ok)
        override fun queryProductDetailsAsync(p: QueryProductDetailsParams, l: ProductDetailsResponseListener) = l.onProductDetailsResponse(ok, listOf())
        /**
         * Only SUBS queries return the held purchases, rebuilt from the JSON on each call, so
         * flags set by acknowledgePurchase show in later queries; zza() is the query's product
         * type.
         */
        override fun queryPurchasesAsync(p: QueryPurchasesParams, l: PurchasesResponseListener) =
            l.onQueryPurchasesResponse(ok, if (p.zza() == BillingClient.ProductType.SUBS) purchases.map { Purchase(it.toString(), "sig") } else listOf())
        /**
         * Records the token and marks the matching JSON acknowledged; first throws
         * NoSuchElementException on an unknown token.
         */
        override fun acknowledgePurchase(p: AcknowledgePurchaseParams, l: AcknowledgePurchaseResponseListener) {
            acknowledged += p.purchaseToken
            purchases.first { it.getString("purchaseToken") == p.purchaseToken }.put("acknowledged", true)
            l.onAcknowledgePurchaseResponse(ok)
        }
        /**
         * Records the flow's parameters and reports OK without showing any UI.
         */
        override fun launchBillingFlow(a: Activity, p: BillingFlowParams): BillingResult = ok.also { launched += p }
        // Not used by the app:
        override fun isReady() = true; override fun getConnectionState() = 2; override fun endConnection() {}
        override fun isFeatureSupported(f: String) = ok; override fun consumeAsync(p: ConsumeParams, l: ConsumeResponseListener) {}
        override fun showAlternativeBillingOnlyInformationDialog(a: Activity, l: AlternativeBillingOnlyInformationDialogListener) = ok
        override fun showExternalOfferInformationDialog(a: Activity, l: ExternalOfferInformationDialogListener) = ok
        override fun showInAppMessages(a: Activity, p: InAppMessageParams, l: InAppMessageResponseListener) = ok
        override fun createAlternativeBillingOnlyReportingDetailsAsync(l: AlternativeBillingOnlyReportingDetailsListener) {}
        override fun createExternalOfferReportingDetailsAsync(l: ExternalOfferReportingDetailsListener) {}
        override fun getBillingConfigAsync(p: GetBillingConfigParams, l: BillingConfigResponseListener) {}
        override fun isAlternativeBillingOnlyAvailableAsync(l: AlternativeBillingOnlyAvailabilityListener) {}
        override fun isExternalOfferAvailableAsync(l: ExternalOfferAvailabilityListener) {}
        override fun queryPurchaseHistoryAsync(p: QueryPurchaseHistoryParams, l: PurchaseHistoryResponseListener) {}
        override fun queryPurchaseHistoryAsync(t: String, l: PurchaseHistoryResponseListener) {}
        override fun queryPurchasesAsync(t: String, l: PurchasesResponseListener) {}
        override fun querySkuDetailsAsync(p: SkuDetailsParams, l: SkuDetailsResponseListener) {}
    }

    /**
     * Purchase JSON in the shape Purchase parses, with purchaseState 0 unless given.
     */
    private fun purchase(product: String, token: String, acknowledged: Boolean, state: Int = 0) = JSONObject()
        .put("packageName", app.packageName).put("productId", product).put("purchaseToken", token)
        .put("purchaseState", state).put("acknowledged", acknowledged)

    /**
     * ProductDetails has no public constructor, so its String constructor is opened by reflection
     * and fed JSON for one subscription with offer token offer-<id> and a monthly price of
     * 5,000,000 micros, shown as 5 €.
     */
    private fun subscription(id: String) = InAppBillingProduct(
        ProductDetails::class.java.getDeclaredConstructor(String::class.java).apply { isAccessible = true }.newInstance(
            """{"productId":"$id","type":"subs","title":"$id","name":"$id","description":"","subscriptionOfferDetails":[{"basePlanId":"b",
               "offerIdToken":"offer-$id","offerTags":[],"pricingPhases":[{"billingPeriod":"P1M","priceCurrencyCode":"EUR",
               "formattedPrice":"5 €","priceAmountMicros":5000000,"recurrenceMode":1,"billingCycleCount":0}]}]}"""
        ) as ProductDetails
    )

    @Test fun purchasesAcknowledgedPendingLeftOutAndSameGroupUpgraded() {
        // Loads the served configuration into the user profile before the manager reads it.
        Provider.static.userProfile.setAppConfig(served, null)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // An unacknowledged monthly purchase, and an acknowledged weekly one with token t-pending
        // and purchaseState 2.
        val billing = FakeBilling(mutableListOf(purchase("monthly", "t-monthly", false), purchase("weekly", "t-pending", true, state = 2)))
        val seen = mutableListOf<String>()
        // Product ids are monthly and yearly; the factory lambda hands the manager FakeBilling
        // instead of Play billing.
        val manager = PurchaseManager(activity, arrayOf("monthly", "yearly"), events(seen)) { billing }
        var restored: InAppPurchaseDescriptions? = null
        manager.fetchAllPurchases(object : fi.selbenix.maggio.library.billing.operations.FetchAllPurchasesResult {
            override fun fetchFailed() = fail("fetch failed")
            override fun fetchedSuccessfully(inAppPurchaseDescriptions: InAppPurchaseDescriptions) { restored = inAppPurchaseDescriptions }
        })
        pumpUntil { restored != null }
        // Only t-monthly needed acknowledging: t-pending was already acknowledged.
        assertEquals(listOf("t-monthly"), billing.acknowledged)
        // Only monthly comes back; the weekly purchase is left out.
        assertEquals(listOf("monthly"), restored!!.subscriptions.map { it.productId })

        // Buying yearly while monthly is held must go through the subscription upgrade path.
        manager.purchaseWithSubscriptionUpgradeCheck(subscription("yearly"))
        pumpUntil { billing.launched.isNotEmpty() }
        // BillingFlowParams offers no getter for its update parameters, so the field is found by
        // its type and read by reflection; a null value means a plain purchase.
        val update = BillingFlowParams::class.java.declaredFields.first { it.type == BillingFlowParams.SubscriptionUpdateParams::class.java }
            .apply { isAccessible = true }.get(billing.launched.single())
        assertNotNull("a same-group subscription is upgraded, not bought twice", update)
        // Some String field of the update parameters must hold t-monthly, the token of the
        // subscription being replaced.
        assertTrue(update.javaClass.declaredFields.filter { it.type == String::class.java }.any { it.isAccessible = true; it.get(update) == "t-monthly" })
        assertTrue("onPurchaseStarted" in seen)
    }
}

/** The purchase flow web view that a purchase link opens from the start, and its JavaScript bridge. */
@RunWith(RobolectricTestRunner::class)
class PurchaseFlowTest {
    private val server = startBackend()
    /**
     * Shadow of the application, used to see activities the app asks to start.
     */
    private val app = shadowOf(RuntimeEnvironment.getApplication())

    @After fun tearDown() = server.stop()

    @Test fun purchaseLinkShowsTheFlowWhosePageBuysUnpaidAndCloses() {
        // Runs the androidx startup initializers under the app's provider authority, as a real
        // process start would, before any activity.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "fi.selbenix.maggio.library.standalone.androidx-startup")
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.selbenix.fi/purchase"))
        Robolectric.buildActivity(LaunchActivity::class.java, link).setup()
        // The first start can be slow, so this wait allows 60 seconds.
        pumpUntil(60) { app.peekNextStartedActivity()?.component?.className == LibraryActivity::class.java.name }
        val library = Robolectric.buildActivity(LibraryActivity::class.java, app.nextStartedActivity).setup().get()
        pumpUntil(30) { library.findViewById<WebView>(StandaloneR.id.m_purchase_flow_web_view) != null }
        val webView = library.findViewById<WebView>(StandaloneR.id.m_purchase_flow_web_view)
        val page = shadowOf(webView)
        // The asset pack's purchase page, and once loaded it gets the app's context (products, free articles left).
        pumpUntil { page.lastLoadDataWithBaseURL?.data?.contains("<title>Subscribe</title>") == true }
        // The shadow WebView loads nothing and fires no callbacks, so the test calls
        // onPageFinished with the same base URL to start the app's after-load step.
        page.webViewClient.onPageFinished(webView, page.lastLoadDataWithBaseURL.baseUrl)
        pumpUntil { page.lastEvaluatedJavascript?.startsWith("richie.paywall.setContext(") == true }
        // The evaluated script is the failure message, showing the context actually sent.
        assertTrue(page.lastEvaluatedJavascript, "\"free_articles_left\":3" in page.lastEvaluatedJavascript)
        // The page asks to buy: without Play billing the product ends in a purchase error.
        val bridge = page.getJavascriptInterface("RichieAndroidPaywallJSI") as PaywallJavascriptInterface
        // The payload is the product id to buy.
        bridge.postMessage("""{"name": "purchase_iap", "payload": "monthly"}""")
        pumpUntil { "purchaseError" in page.lastEvaluatedJavascript }
        // A rare://close link closes the flow.
        assertTrue(follow(webView, "rare://close"))
        // The flow is closed once its web view is gone from the activity's views.
        pumpUntil { library.findViewById<WebView>(StandaloneR.id.m_purchase_flow_web_view) == null }
    }
}
