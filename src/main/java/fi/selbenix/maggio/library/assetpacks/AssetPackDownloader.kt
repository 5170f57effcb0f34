package fi.selbenix.maggio.library.assetpacks

import android.content.Context
import fi.selbenix.common.Helpers
import fi.selbenix.common.richiefetch.Fetch
import fi.selbenix.common.rx.onSuccessIfNotDisposed
import fi.selbenix.common.utils.RichieErrorReporting
import io.reactivex.Single
import io.reactivex.SingleEmitter
import java.io.File

/**
 * Performs Asset Pack downloading and management.
 */
class AssetPackDownloader internal constructor(
    private val context: Context,
    private val fetch: Fetch,
    private val assetPackSource: AssetPackSource
) {
    /** Static helpers. */
    companion object {
        /**
         * This is a static method so that it can be used without an instance.
         *
         * @return Root folder of asset packs.
         */
        @JvmStatic
        fun assetPackRootFolder(context: Context): File {
            // Same folder name as AssetPackRequest.MAGGIO_ASSETS_DIR.
            return File(context.filesDir, "MaggioAssets")
        }
    }

    /** Deletes old asset packs when no longer needed. */
    private val oldAssetPackCleaner = OldAssetPackCleaner()

    /**
     * Wraps [AssetPackRequest] in a [Single].
     */
    private fun performAssetPackRequest(request: AssetPackRequest, url: String): Single<Boolean> {
        // Nothing is requested until something subscribes. Each subscription would start a new
        // request, which is why the caller wraps this in cache().
        return Single.create { emitter: SingleEmitter<Boolean> ->
            request.requestAssetPack { assetPack: AssetPack?, success: Boolean ->
                var finalSuccess = success

                // A pack is injected only if the download reported success and the sanity check
                // passes. A failed check turns the whole result into false.
                if (assetPack != null && finalSuccess) {
                    finalSuccess = sanityCheckAssetPack(url, assetPack)
                    if (finalSuccess) {
                        assetPackSource.injectAssetPack(assetPack)
                    }
                }

                // This can run with a null pack when success was reported without one. The cleaner
                // then returns without deleting anything.
                if (finalSuccess) {
                    // Non-crucial work.
                    oldAssetPackCleaner.cleanOtherAssetPacks(assetPack)
                }

                // The result is dropped if the subscriber has already disposed.
                emitter.onSuccessIfNotDisposed(finalSuccess)
            }
        }
    }

    /**
     * Checks that the newly acquired asset pack contains all the files it is expected to have.
     */
    private fun sanityCheckAssetPack(url: String, assetPack: AssetPack): Boolean {
        val dirExists = assetPack.assetsDirFile.exists()
        // listFiles() returns null when the path is not a readable directory. -1 makes that case
        // fail the check below, just like an empty directory.
        val filesInDir = assetPack.assetsDirFile.listFiles()?.size ?: -1

        if (!dirExists || filesInDir < 1) {
            val assetsDir = assetPack.assetsDir
            RichieErrorReporting.sendErrorReport(
                "Invalid asset pack received",
                "Extra info",
                mapOf(
                    "URL" to url,
                    "Asset pack dir" to assetsDir,
                    "Directory exists" to dirExists,
                    "Files in directory" to filesInDir
                )
            )
            return false
        } else {
            return true
        }
    }

    /**
     * List of asset pack requests known about, so this can avoid starting multiple for a single
     * manifest URL.
     */
    private val requests: MutableMap<String, Single<Boolean>> = mutableMapOf()

    /**
     * Triggers asset pack downloading (at the earliest possible opportunity).
     *
     * @param assetPackManifestUrl The URL where to get the asset pack data.
     *
     * @return `true` when successful.
     */
    fun downloadAssetPack(assetPackManifestUrl: String?): Single<Boolean> {
        // Null and blank URLs are treated the same and take the no-pack branch.
        val url = assetPackManifestUrl?.takeIf { it.isNotBlank() }

        when {
            url != null -> {
                // Callers asking for the same URL share one Single. A successful result stays in
                // the map, so later calls get true without downloading again.
                val cached = requests[url]
                if (cached != null) {
                    // Already asked.
                    return cached
                }

                val rootDir = assetPackRootFolder(context).absolutePath
                val requester = AssetPackRequest(
                    manifestUrl = url,
                    baseDir = rootDir,
                    fetch = fetch,
                    displayDpiScale = Helpers.getDisplayDpiScale(context),
                    drawableTargetDensity = context.resources.displayMetrics
                )
                // cache() makes the download run once for all subscribers. On failure the entry is
                // removed so the next call retries.
                val request = performAssetPackRequest(requester, url).cache()
                    .doOnSuccess { success ->
                        if (!success) {
                            requests.remove(url)
                        }
                    }
                requests[url] = request
                return request
            }

            else -> {
                // Empty asset pack is as good as no URL.
                assetPackSource.injectAssetPack(AssetPack.noAssetPack())
                // With no URL, the empty pack is injected at once and this always reports success.
                return Single.just(true)
            }
        }
    }
}
