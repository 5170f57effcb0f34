package fi.selbenix.maggio.library.news

/** The purchase-flow page to open first; value is the name the asset pack's pages use. */
enum class PurchaseFlowType(val value: String) {
    PAYWALL("paywall"),
    SIGN_IN("sign_in"),
    PURCHASE("purchase"),
    REGISTER("register"),
}
