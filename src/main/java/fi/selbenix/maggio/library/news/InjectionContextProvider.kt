package fi.selbenix.maggio.library.news

import fi.selbenix.maggio.library.paywall.PurchaseFlowViewPresenter
import java.util.concurrent.ConcurrentHashMap

/**
 * The injection contexts of the pages being shown, by uuid; pages name theirs with an
 * "injectionContext-<uuid>" path segment so mraid.js can be served with it.
 */
object InjectionContextProvider {
    val contexts: MutableMap<String, PurchaseFlowViewPresenter.InjectionContext> = ConcurrentHashMap()
}
