/*
 * Names the HTML pages looked up in an asset pack, either one of five fixed pages or any page
 * given by filename.
 */
package fi.selbenix.maggio.library.paywall

sealed class AssetPackHtmlFile {

    object PaywallOverlay : AssetPackHtmlFile()
    object PaywallScreen : AssetPackHtmlFile()
    object Register : AssetPackHtmlFile()
    object SignInScreen : AssetPackHtmlFile()
    object MeteredArticleOverlay : AssetPackHtmlFile()
    data class File(val filename: String) : AssetPackHtmlFile()
}
