/*
 * Finds HTML pages in the current asset pack and keeps a copy of mraid.js in its assets directory.
 * At creation, and again on each emission of the asset pack source, the default mraid file is
 * copied into the pack unless one is already there. Lookups read assetPackSource.assetPack on
 * every access, so they follow pack changes and return null while no pack is present.
 */
package fi.selbenix.maggio.library.paywall

import fi.selbenix.common.Helpers
import fi.selbenix.common.rx.ignoreDisposable
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.maggio.library.assetpacks.AssetPack
import fi.selbenix.maggio.library.assetpacks.AssetPackSource
import java.io.File

class AssetPackHtmlProvider(
    private val assetPackSource: AssetPackSource,
    private val mraidFileProvider: () -> File?,
) {

    init {
        ensureMraidExists()
        // Repeats the check on each emission, so a pack that arrives later also gets mraid.js.
        assetPackSource.assetPackObservable.subscribeBy { ensureMraidExists() }.ignoreDisposable()
    }

    private fun ensureMraidExists() {
        // Returns without copying when there is no default file or no pack; an existing mraid.js
        // is never overwritten.
        val defaultMraidFile = mraidFileProvider() ?: return
        val mraidFileInsideAssetPack = File(assetPack?.assetsDir ?: return, "mraid.js")
        if (!mraidFileInsideAssetPack.exists()) {
            Helpers.copyFile(defaultMraidFile, mraidFileInsideAssetPack)
        }
    }

    private val assetPack: AssetPack?
        get() = assetPackSource.assetPack

    private val meteredArticleOverlayFile: File?
        get() = assetPack?.getFile("paymeter-overlay.html")

    private val paywallOverlayFile: File?
        get() = assetPack?.getFile("paywall-overlay.html")

    private val paywallScreenFile: File?
        get() = assetPack?.getFile("paywall.html")

    private val registerFile: File?
        get() = assetPack?.getFile("register.html")

    private val signInScreenFile: File?
        get() = assetPack?.getFile("sign-in.html")

    private fun htmlFile(name: String): File? = assetPack?.getFile(name)

    /**
     * The when is exhaustive over the sealed class, so a new subtype must be mapped here.
     */
    fun file(assetPackHtmlFile: AssetPackHtmlFile): File? {
        return when (assetPackHtmlFile) {
            AssetPackHtmlFile.MeteredArticleOverlay -> meteredArticleOverlayFile
            AssetPackHtmlFile.PaywallOverlay -> paywallOverlayFile
            AssetPackHtmlFile.PaywallScreen -> paywallScreenFile
            AssetPackHtmlFile.Register -> registerFile
            AssetPackHtmlFile.SignInScreen -> signInScreenFile
            is AssetPackHtmlFile.File -> htmlFile(assetPackHtmlFile.filename)
        }
    }

    val hasAssetPack: Boolean
        get() = assetPack != null

    fun relativeAssetParent(assetPackHtmlFile: AssetPackHtmlFile): String? {
        // Example: assets dir /p/assets and page /p/assets/paywall/paywall.html give paywall/ (the
        // slash appears because File.toURI adds it for existing directories); a page outside the
        // assets dir gives its full URI unchanged.
        val assetsDir = assetPack?.assetsDir?.let { File(it) } ?: return null
        return file(assetPackHtmlFile)?.parent?.let {
            val htmlDir = File(it)
            assetsDir.toURI().relativize(htmlDir.toURI()).toString()
        }
    }
}
