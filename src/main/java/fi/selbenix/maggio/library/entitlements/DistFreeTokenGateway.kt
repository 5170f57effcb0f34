/*
 * Backs the TokenGateway token with the user profile's distfreeToken, reading and writing straight
 * through with no local copy.
 */
package fi.selbenix.maggio.library.entitlements

import fi.selbenix.maggio.library.UserProfile

internal class DistFreeTokenGateway(val userProfile: UserProfile) : TokenGateway {
    override var token: String?
        get() = userProfile.distfreeToken
        set(value) { userProfile.distfreeToken = value }
}
