/*
 * Callback that receives the NewsPaywall whose state has changed.
 */
package fi.selbenix.maggio.library.paywall

interface NewsPaywallStateListener {

    fun newsPaywallDidChangeState(newsPaywall: NewsPaywall): Unit

}
