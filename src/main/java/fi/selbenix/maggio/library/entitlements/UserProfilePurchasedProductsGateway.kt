package fi.selbenix.maggio.library.entitlements

import fi.selbenix.maggio.library.UserProfile

/**
 * [PurchasedProductsGateway] implementation backed by a [UserProfile].
 *
 * Call [configure] with your [UserProfile] instance to start using it.
 *
 * @see PurchasedProductsGateway
 */
object UserProfilePurchasedProductsGateway : PurchasedProductsGateway {

    private var userProfile: UserProfile? = null
        set(value) { field = value }

    /**
     * Until configure has been called, reads return null and writes are silently dropped.
     */
    override var purchasedProducts: InAppPurchaseDescriptions?
        get() = userProfile?.inAppPurchaseDescriptions
        set(value) { userProfile?.inAppPurchaseDescriptions = value }

    /**
     * A later call replaces the profile, so reads and writes then use the new one.
     */
    fun configure(userProfile: UserProfile) {
        this.userProfile = userProfile
    }

    fun isConfigured() = userProfile != null

}
