package fi.selbenix.maggio.library.entitlements

import fi.selbenix.maggio.library.billing.SimpleIapProduct
import fi.selbenix.maggio.library.io.model.AppConfig

/** The configured subscription products and whether the user has bought them. */
interface PurchaseInfoProvider {
    val allProducts: List<SimpleIapProduct>
}

class PurchaseInfoProviderImpl(
    private val purchasedProductsGateway: PurchasedProductsGateway,
    private val iapProducts: AppConfig.IapProducts,
) : PurchaseInfoProvider {

    /** Each configured subscription product, PURCHASED when a stored purchase has its id, else UNKNOWN. */
    override val allProducts: List<SimpleIapProduct>
        get() {
            val purchases = purchasedProductsGateway.purchasedProducts
            val purchasedIds = purchases?.let { it.singles + it.subscriptions }.orEmpty().map { it.productId }.toSet()
            return iapProducts.subscriptionProducts.map {
                val state = if (it.identifier in purchasedIds) SimpleIapProduct.State.PURCHASED else SimpleIapProduct.State.UNKNOWN
                SimpleIapProduct(it.identifier, state)
            }
        }
}
