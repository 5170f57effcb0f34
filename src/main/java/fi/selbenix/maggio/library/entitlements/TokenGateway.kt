package fi.selbenix.maggio.library.entitlements

/** Where the entitlements token (a JWT) of the user is kept. */
interface TokenGateway {
    var token: String?
}
