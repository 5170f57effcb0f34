package fi.selbenix.maggio.library.entitlements

/** Where the purchases read from Google Play billing are kept until they are sent for entitlements. */
interface PurchasedProductsGateway {
    var purchasedProducts: InAppPurchaseDescriptions?
}
