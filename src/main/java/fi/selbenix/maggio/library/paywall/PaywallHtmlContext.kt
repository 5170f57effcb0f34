/*
 * Builds a JSON context for the paywall page shown in an MRAID web view and sends it by evaluating
 * a JavaScript call. The context holds the free article count, the subscription products with
 * their prices and purchase states, the user, the access text and the restore state. updateContext
 * is the only public entry point: it assembles the object from the private helpers and then calls
 * passContextToWebView. Nothing is kept between calls, so each call sends a complete context.
 */
package fi.selbenix.maggio.library.paywall

import fi.selbenix.ads.MraidWebViewWrapper
import fi.selbenix.maggio.library.billing.SimpleIapProduct
import fi.selbenix.maggio.library.login.LoginStateProvider
import org.json.JSONArray
import org.json.JSONObject

class PaywallHtmlContext {

    companion object {
        fun updateContext(
            mraidWebViewWrapper: MraidWebViewWrapper,
            freeStoriesLeft: Int,
            subscriptionProducts: Collection<SimpleIapProduct>,
            accessInformation: String,
            loginStateProvider: LoginStateProvider?,
            isRestoring: Boolean,
            iapContext: PaywallIapContext?
        ) {
            val contextJson = JSONObject()
                .apply {
                    put("paywall", JSONObject().apply {
                        put("free_articles_left", freeStoriesLeft)
                    })
                    put("iap_products", iapProductsJson(subscriptionProducts, iapContext))
                    // When userJson returns null, org.json's put with a null value removes the
                    // key, so the context then has no "user" entry.
                    put("user", userJson(loginStateProvider))
                    put("news_access", accessInformation)
                    put("client_updates_iap_price", true)
                    // The key is left out entirely when not restoring, rather than being sent with
                    // another value.
                    if (isRestoring) {
                        put("restore_state", "restoring")
                    }
                }
            mraidWebViewWrapper.apply {
                passContextToWebView(mraidWebViewWrapper, contextJson)
            }
        }

        private fun iapProductsJson(
            subscriptionProducts: Collection<SimpleIapProduct>,
            iapContext: PaywallIapContext?
        ): JSONObject =
            JSONObject().apply {
                put("subscription_products", JSONArray().apply {
                    subscriptionProducts.forEach { subscriptionProduct ->
                        put(JSONObject().apply {
                            put("identifier", subscriptionProduct.id)
                            // A price is written only when an IAP context exists, knows this
                            // product id and has a price; otherwise the product goes out without a
                            // "price" key.
                            iapContext?.productForIdentifier(subscriptionProduct.id)?.price
                                ?.let { price -> put("price", price) }
                            put(
                                "state",
                                when (subscriptionProduct.state) {
                                    SimpleIapProduct.State.PURCHASE_ERROR -> "purchaseError"
                                    SimpleIapProduct.State.PURCHASED -> "purchased"
                                    SimpleIapProduct.State.PURCHASING -> "purchasing"
                                    SimpleIapProduct.State.UNKNOWN -> ""
                                }
                            )
                        })
                    }
                })
            }

        private fun passContextToWebView(
            mraidWebViewWrapper: MraidWebViewWrapper,
            json: JSONObject
        ) {
            // The JSONObject's string form is inserted directly as the JavaScript call's argument.
            mraidWebViewWrapper
                .evaluateJavascript("richie.paywall.setContext($json);")
        }

        // No user object when a login provider reports the user as logged out
        private fun userJson(loginStateProvider: LoginStateProvider?): JSONObject? =
            when {
                // With a null provider the safe call yields no user. With a logged-in provider
                // whose name is "x", the result is {"username":"x","display_name":"x"}, and a null
                // name also yields no user.
                loginStateProvider == null || loginStateProvider.isUserLoggedIn() ->
                    loginStateProvider
                        ?.getUserName()
                        ?.let {
                            JSONObject().apply {
                                put("username", it)
                                put("display_name", it)
                            }
                        }

                else -> null
            }
    }

}
