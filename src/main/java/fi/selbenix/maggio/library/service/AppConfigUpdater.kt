/*
 * Fetches the remote app configuration with a conditional request and keeps the profile's stored
 * config and its asset pack in step. updateAppConfigAndAssetPack builds the request URL from the
 * endpoint plus app, version and device parameters, sends the stored ETag, then branches on the
 * status code. A 200 with a body goes through setAppConfig, which downloads the pack named in the
 * new JSON and only then stores the JSON and ETag. Every other outcome falls back to
 * ensureAssetPack for the config already stored. setAppConfig asserts the main thread, so the
 * update has to be called there.
 */
package fi.selbenix.maggio.library.service

import android.content.Context
import android.net.Uri
import fi.selbenix.common.Assertions
import fi.selbenix.common.Log
import fi.selbenix.common.coroutines.UrlAsyncFactory
import fi.selbenix.common.extensions.optStringOrNull
import fi.selbenix.common.rx.UrlDownloadRequest
import fi.selbenix.common.rx.UrlDownloadResponse
import fi.selbenix.common.rx.valueOrThrow
import fi.selbenix.maggio.library.Librarian
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.assetpacks.AssetPackDownloader
import fi.selbenix.maggio.library.standalone.R
import java.net.URL
import java.nio.charset.Charset
import org.json.JSONObject

/**
 * Updates AppConfig and asset pack.
 *
 * @param context Context
 * @param appId Bundle identifier
 * @param userProfile User profile
 * @param serviceEndpoint Service endpoint where to check for new AppConfig
 * @param urlAsyncFactory Factory for downloading AppConfig
 * @param assetPackDownloader Asset pack downloader
 */
class AppConfigUpdater(
    private val context: Context,
    private val appId: String,
    private val userProfile: UserProfile,
    private val serviceEndpoint: String,
    private val urlAsyncFactory: UrlAsyncFactory,
    private val assetPackDownloader: AssetPackDownloader,
) {
    /**
     * AppConfig update result.
     */
    sealed interface Result {
        /** AppConfig was updated. */
        data class Updated(override val httpStatusCode: Int) : Result

        /** AppConfig was not updated. */
        data class NotUpdated(override val httpStatusCode: Int) : Result

        /** AppConfig update failed. */
        data class Failed(override val httpStatusCode: Int) : Result

        /** HTTP status code. */
        val httpStatusCode: Int
    }

    /**
     * Ensures the pack for the config already in the profile; returns false when no config is
     * stored, otherwise the downloader's unwrapped result.
     */
    private suspend fun ensureAssetPack(): Boolean {
        val appConfig = userProfile.appConfig ?: return false
        return assetPackDownloader
            .downloadAssetPack(appConfig.assetPackManifestUrl).valueOrThrow()
    }

    private suspend fun setAppConfig(json: String, etag: String?): Boolean {
        Assertions.assertMainThread()
        // Blank text returns true without storing anything, so the old config and ETag stay in
        // place.
        if (json.isBlank()) {
            return true
        }
        val jsonObject = runCatching { JSONObject(json) }.getOrElse {
            Log.warn(it)
            return true
        }

        // The new config's pack is fetched first, and json and etag reach the profile only when
        // that download reports success, so this path does not store a config whose pack failed.
        return assetPackDownloader
            .downloadAssetPack(jsonObject.optStringOrNull("asset_pack_manifest_url"))
            .valueOrThrow()
            .also { successful ->
                if (successful) {
                    userProfile.setAppConfig(json, etag)
                }
            }
    }

    /**
     * Fetch the AppConfig and update the UserProfile. If the AppConfig indicates that there is a
     * new asset pack, it will be downloaded and stored.
     */
    suspend fun updateAppConfigAndAssetPack(): Result {
        val bundleIdentifier = appId
        val buildVersion = Librarian.getBuildVersion(context)
        val clientVersion = Librarian.getClientVersion(context)
        val deviceType = context.resources.getString(R.string.device_type)

        Log.debug(
            "appId: $bundleIdentifier, buildVersion: $buildVersion, " +
                    "clientVersion: $clientVersion, deviceType: $deviceType"
        )

        // Yields endpoint?bundle_identifier=…&client_version=…&build_version=…&device_type=…, with
        // each value encoded by Uri.Builder.
        val uri = Uri.parse(serviceEndpoint)
            .buildUpon()
            .appendQueryParameter(
                "bundle_identifier",
                bundleIdentifier
            )
            .appendQueryParameter(
                "client_version",
                clientVersion
            )
            .appendQueryParameter("build_version", buildVersion)
            .appendQueryParameter("device_type", deviceType)
            .build()
        val url = URL(uri.toString())
        // If-None-Match is sent only when an ETag is stored, otherwise the request is
        // unconditional; the timeout is 15 s. Any exception becomes null.
        val response: UrlDownloadResponse.Memory? = runCatching {
                urlAsyncFactory.makeMemory(
                    UrlDownloadRequest(
                        url = url,
                        headers = userProfile.appConfigETag?.let { etag ->
                            mapOf("If-None-Match" to etag)
                        },
                        timeoutInMilliseconds = 15000,
                    )
                )
            }.getOrElse {
                Log.warn(it)
                null
            }
        // With no response the current pack is still ensured, but the result is Failed(0) whatever
        // that returns.
        if (response == null) {
            ensureAssetPack()
            return Result.Failed(0)
        }
        val statusCode = response.statusCode
        return when {
            // A 200 with an empty body does not match here and ends in the else branch as Failed.
            statusCode == 200 && response.bytes.isNotEmpty() -> {
                val bytes = response.bytes
                val string = String(bytes, Charset.forName("UTF-8"))
                // A missing ETag header gives null, which is stored alongside the config.
                val responseETag = response.responseHeader("ETag")
                if (setAppConfig(string, responseETag)) {
                    Result.Updated(
                        statusCode
                    )
                } else {
                    // The previous config is kept and its pack ensured; the boolean is ignored and
                    // Failed carries 200.
                    ensureAssetPack()
                    Result.Failed(
                        statusCode
                    )
                }
            }

            // 304 means the stored ETag still matches, so success hinges only on the current pack:
            // NotUpdated when it is available, Failed otherwise.
            statusCode == 304 -> {
                Log.info("appconfig not modified")
                if (ensureAssetPack()) {
                    Result.NotUpdated(statusCode)
                } else {
                    Result.Failed(statusCode)
                }
            }

            else -> {
                // For example 404 or 500 ends here as Failed with that code after ensuring the
                // current pack.
                Log.warn("unexpected status code from appconfig: $statusCode")
                ensureAssetPack()
                Result.Failed(statusCode)
            }
        }
    }
}
