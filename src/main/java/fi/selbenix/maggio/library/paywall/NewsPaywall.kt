/*
 * Decides how a user may read a news article by combining the article's access entitlements and
 * metered flag with the user's current entitlements and a free-article meter, and spends meter use
 * when metered access is requested. accessStateForArticle fetches the full article, moves to the
 * UI scheduler and maps it to a NewsArticleAccessState. requestMeteredAccessToArticle runs that
 * lookup and spends a free article only for CanBeAccessedViaMeteredPaywall. Listeners are held
 * through weak references, so callers must keep them alive themselves. Listeners are notified
 * after meter use, a debug reset, each JWT emission and each meter period change, and
 * subscriptions are kept in the shared dispose bag.
 */
package fi.selbenix.maggio.library.paywall

import android.content.Context
import fi.selbenix.common.Log
import fi.selbenix.common.NormalClock
import fi.selbenix.common.rx.UiScheduler
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.maggio.library.entitlements.EntitlementsProvider
import fi.selbenix.maggio.library.entitlements.Jwt
import fi.selbenix.maggio.library.news.NewsArticle
import fi.selbenix.maggio.library.news.NewsArticleFeedArticle
import fi.selbenix.maggio.library.news.NewsArticleIdentification
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import java.lang.ref.WeakReference
import java.util.Date

/**
 * Turns the article passed in into a Single of its full feed article, whose access fields drive
 * every decision below.
 */
private typealias FullArticleProvider = (NewsArticle) -> Single<NewsArticleFeedArticle>

class NewsPaywall(
    val meter: NewsPaywallMeter,
    private val fullArticleProvider: FullArticleProvider,
    private val entitlementsProvider: EntitlementsProvider,
    private val disposeBag: CompositeDisposable
) {

    companion object {
        fun create(
            context: Context,
            newsPaywallMeterConfig: NewsPaywallMeterConfig,
            fullArticleProvider: FullArticleProvider,
            entitlementsProvider: EntitlementsProvider,
            disposeBag: CompositeDisposable
        ): NewsPaywall {

            // The meter gets a callback that runs a block at a given date; the delay is that date
            // minus now in milliseconds, so a date 5000 ms ahead gives 5000, and a past date gives
            // a negative delay.
            val meter = NewsPaywallMeter(
                newsPaywallMeterConfig,
                SharedPreferencesMeterDataStore(context),
                NormalClock(),
            ) { date: Date, block: () -> Unit ->
                val delay = date.time - Date().time
                HandlerRunner()
                    .apply {
                        schedule(delay, block)
                    }
            }

            return NewsPaywall(
                meter,
                fullArticleProvider,
                entitlementsProvider,
                disposeBag
            )
        }
    }

    // Keyed by article identity; references are only ever added, never removed, and cleared
    // references are skipped when notifying.
    private val articleListeners: MutableMap<NewsArticleIdentification, MutableSet<WeakReference<NewsPaywallArticleAccessStateListener>>> =
        mutableMapOf()

    private val stateListeners: MutableSet<WeakReference<NewsPaywallStateListener>> =
        mutableSetOf()

    // Order of checks: no article entitlements means Free; a metered article first accepts any
    // matching user entitlement, then needs a JWT entitlement shared with the meter's required
    // ones, then consults the meter; a hard-paywalled article accepts a matching entitlement or
    // else needs premium. Example: metered, required ["a"], JWT entitlements ["b"] gives an empty
    // intersection and so NoAccess; a missing JWT also counts as an empty set.
    fun accessStateForArticle(article: NewsArticle): Single<NewsArticleAccessState> =
        fullArticleProvider(article).observeOn(UiScheduler.scheduler).map { fullArticle: NewsArticleFeedArticle ->
            when {
                // No gated content:
                fullArticle.accessEntitlements.isNullOrEmpty() ->
                    NewsArticleAccessState.HasAccess(
                        source = NewsArticleAccessSource.Free
                    )

                // If metered paywall:
                fullArticle.metered == true ->
                    entitlementsState(fullArticle.accessEntitlements)
                        ?: // Some entitlement is satisfied
                    if (!meter.meterConfig.requiredEntitlements.isNullOrEmpty()) {
                        // Check required entitlements
                        when (meter.meterConfig.requiredEntitlements.toSet()
                            .intersect(entitlementsProvider.jwt?.let { jwt ->
                                Jwt(jwt).entitlements.toSet()
                            } ?: setOf())
                            .isEmpty()) {
                            // Has entitlements
                            false -> {
                                when {
                                    // Checked before the full-meter case, so an article already
                                    // paid for with the meter stays readable after the free
                                    // articles run out.
                                    meter.hasAccessTo(fullArticle.publisherId) ->
                                        NewsArticleAccessState.HasAccess(
                                            source = NewsArticleAccessSource.Meter
                                        )
                                    // With every free article used, the config chooses between the
                                    // premium paywall and the metered-full state.
                                    meter.areAllFreeArticlesUsed ->
                                        if (meter.meterConfig.showFullPaywallWhenAllArticlesUsed) {
                                            NewsArticleAccessState.NeedsPremiumAccess
                                        } else {
                                            NewsArticleAccessState.MeteredPaywallFull
                                        }

                                    else -> NewsArticleAccessState.CanBeAccessedViaMeteredPaywall
                                }
                            }
                            // Missing required entitlements
                            else -> NewsArticleAccessState.NoAccess
                        }
                    } else when {
                        // Same meter evaluation as above, reached when the meter config requires
                        // no entitlements.
                        meter.hasAccessTo(fullArticle.publisherId) ->
                            NewsArticleAccessState.HasAccess(
                                source = NewsArticleAccessSource.Meter
                            )
                        meter.areAllFreeArticlesUsed ->
                            if (meter.meterConfig.showFullPaywallWhenAllArticlesUsed) {
                                NewsArticleAccessState.NeedsPremiumAccess
                            } else {
                                NewsArticleAccessState.MeteredPaywallFull
                            }

                        else -> NewsArticleAccessState.CanBeAccessedViaMeteredPaywall
                    }

                // If hard paywall:
                else -> entitlementsState(fullArticle.accessEntitlements)
                    ?: if (fullArticle.prefersOverlayPaywall) {
                        // Hard paywall with no matching entitlement; the article's preference
                        // picks the overlay variant.
                        NewsArticleAccessState.NeedsPremiumAccessWithPaywallOverlay
                    } else {
                        NewsArticleAccessState.NeedsPremiumAccess
                    }
            }
        }

    // A null article gives "unknown" without fetching anything.
    fun accessHtmlContextStateForArticle(article: NewsArticle?): Single<String> =
        article?.let {
            accessStateForArticle(it).map { accessHtmlContextStateWithAccessState(it) }
        } ?: Single.just("unknown")

    fun addArticleListener(
        listener: NewsPaywallArticleAccessStateListener,
        article: NewsArticleIdentification
    ) {
        // Reuses the article's set or starts one; each call wraps a new WeakReference, and
        // WeakReference compares by identity, so registering one listener twice gives two entries
        // and two notifications.
        articleListeners[article] = articleListeners[article]
            .let { existingListeners ->
                (existingListeners ?: mutableSetOf())
                    .apply { this.add(WeakReference(listener)) }
            }
    }

    fun addStateListener(listener: NewsPaywallStateListener) {
        this.stateListeners.add(WeakReference(listener))
    }

    // Removes every reference whose referent equals the listener; cleared references stay in the
    // set.
    fun removeStateListener(listener: NewsPaywallStateListener) {
        this.stateListeners.iterator().let { listenersIterator ->
            while (listenersIterator.hasNext()) {
                if (listenersIterator.next().get() == listener) {
                    listenersIterator.remove()
                }
            }
        }
    }

    // Returns HasAccess(Entitlements) when any current user entitlement appears in the article's
    // list, else null so callers fall through. Example: user ["x","y"], article ["y"] gives
    // HasAccess; a null or empty user list gives null.
    private fun entitlementsState(
        entitlements: List<String>
    ): NewsArticleAccessState? =
        entitlementsProvider.currentEntitlements?.takeIf { it.isNotEmpty() }?.firstOrNull {
            entitlements.contains(it)
        }?.let {
            NewsArticleAccessState.HasAccess(
                source = NewsArticleAccessSource.Entitlements
            )
        }

    private fun notifyAllListenersOfChangedArticleStates() {
        // Covers every article that has ever had a listener registered, whether or not its
        // listeners are still alive.
        articleListeners.keys.forEach { notifyDidChangeAccessState(it) }
    }

    private fun notifyAllStateListenersDidChangeState() {
        this.stateListeners.forEach { it.get()?.newsPaywallDidChangeState(this) }
    }

    private fun notifyDidChangeAccessState(article: NewsArticleIdentification) {
        articleListeners[article]?.let { listenerReferences ->
            listenerReferences.forEach { it.get()?.newsPaywallDidChangeAccessState(this, article) }
        }
    }

    val numberOfFreeArticlesForPeriod: Int
        get() {
            return meter.freeArticlesPerPeriod
        }

    val numberOfUsedFreeArticles: Int
        get() {
            return meter.numberOfUsedFreeArticles()
        }

    val numberOfRemainingFreeArticles: Int
        get() {
            return meter.numberOfRemainingFreeArticles()
        }

    val getAccessText: String
        get() {
            return meter.getAccessText
        }

    val remainingFreeArticlesStateText: String
        get() {
            return meter.remainingFreeArticlesStateText
        }

    // Only asks the meter about the article's publisher id; nothing is spent here.
    fun paymeterConsumedByArticle(article: NewsArticle): Boolean {
        return meter.hasAccessTo(article.publisherId)
    }

    fun requestMeteredAccessToArticle(article: NewsArticle) {
        // The state arrives asynchronously; the subscription is kept in the dispose bag.
        this.accessStateForArticle(article).subscribeBy {
            this.requestMeteredAccessWithState(it, article)
        }.disposeIn(disposeBag)
    }

    private fun requestMeteredAccessWithState(
        accessState: NewsArticleAccessState,
        article: NewsArticle
    ) {
        // Every state except CanBeAccessedViaMeteredPaywall leaves the meter untouched.
        when (accessState) {
            NewsArticleAccessState.MeteredPaywallNeedsEntitlements,
            NewsArticleAccessState.MeteredPaywallFull,
            NewsArticleAccessState.Unknown,
            NewsArticleAccessState.NeedsPremiumAccess,
            NewsArticleAccessState.NeedsPremiumAccessWithPaywallOverlay,
            is NewsArticleAccessState.HasAccess,
            NewsArticleAccessState.NoAccess -> Unit
            NewsArticleAccessState.CanBeAccessedViaMeteredPaywall -> {
                // The state was computed before this callback ran, so the meter is checked again
                // before spending.
                if (meter.areAllFreeArticlesUsed) {
                    Log.debug("Trying to get request access for article when metered paywall is full: $article")
                } else {
                    meter.useFreeArticle(article.publisherId)
                    // If this use filled the meter, other articles may change state too, so all
                    // article listeners are told; otherwise only this article's listeners are.
                    if (meter.areAllFreeArticlesUsed) {
                        notifyAllListenersOfChangedArticleStates()
                    } else {
                        notifyDidChangeAccessState(NewsArticleIdentification(article))
                    }
                    // State listeners hear of every successful use, since the used and remaining
                    // counts changed.
                    notifyAllStateListenersDidChangeState()
                }
            }
        }
    }

    // Gives a coarse string: NoAccess and both premium states become "no_access", and all three
    // metered states become "metered".
    private fun accessHtmlContextStateWithAccessState(
        accessState: NewsArticleAccessState
    ): String = when (accessState) {
        NewsArticleAccessState.MeteredPaywallNeedsEntitlements -> "metered"
        NewsArticleAccessState.Unknown -> "unknown"
        NewsArticleAccessState.NoAccess -> "no_access"
        NewsArticleAccessState.NeedsPremiumAccess -> "no_access"
        NewsArticleAccessState.NeedsPremiumAccessWithPaywallOverlay -> "no_access"
        NewsArticleAccessState.CanBeAccessedViaMeteredPaywall -> "metered"
        NewsArticleAccessState.MeteredPaywallFull -> "metered"
        is NewsArticleAccessState.HasAccess -> "access"
    }

    // Reset is followed by notifying both listener kinds, since every article's state may differ
    // afterward.
    fun debug_resetMeter() {
        meter.debug_resetMeter()
        notifyAllListenersOfChangedArticleStates()
        notifyAllStateListenersDidChangeState()
    }

    init {

        // Each JWT emission may change entitlements, so every article and state listener is told
        // to re-query.
        entitlementsProvider.jwtObservable.subscribeBy(
            onNext = {
                notifyAllListenersOfChangedArticleStates()
                notifyAllStateListenersDidChangeState()
            }
        ).disposeIn(disposeBag)

        // A new meter period can restore free articles, so all listeners are refreshed.
        this@NewsPaywall.meter.setPeriodChangeListener {
            notifyAllListenersOfChangedArticleStates()
            notifyAllStateListenersDidChangeState()
        }
    }
}
