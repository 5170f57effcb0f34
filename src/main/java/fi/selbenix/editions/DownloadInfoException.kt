package fi.selbenix.editions

/**
 * Why the download information (package URLs and keys) of an edition could not be had.
 */
sealed class DownloadInfoException(message: String) : Exception(message) {
    data object NoToken : DownloadInfoException("No access token")
    data object NoEntitlements : DownloadInfoException("No entitlement to the edition")
    data object EntitlementsExpired : DownloadInfoException("Entitlements expired")
    data object InvalidEntitlements : DownloadInfoException("Invalid entitlements")
    data object Network : DownloadInfoException("Network error")
    data object Unknown : DownloadInfoException("Unknown error")
}
