/*
 * Maps server error IDs to the HTML asset page to show for each error. parse reads a JSON object
 * whose keys are error ID strings and whose values are page names, and converts both through fixed
 * tables. The whole config is rejected with null if it has no string values, or on the first
 * unsupported page name or unknown key. ErrorId is a closed set, and fromException folds network
 * and unknown failures into InternalError.
 */
package fi.selbenix.maggio.library.io.model

import fi.selbenix.common.Log
import fi.selbenix.editions.DownloadInfoException
import fi.selbenix.maggio.library.paywall.AssetPackHtmlFile
import org.json.JSONObject

/**
 * @param mapping - A map where keys are coming from [ErrorId] assigned string values and values are [AssetPackHtmlFile]s
 */
data class EditionsErrorAssetMapping(
    val mapping: Map<ErrorId, AssetPackHtmlFile>
) {
    sealed class ErrorId {
        data object NoToken : ErrorId()
        data object NoEntitlements : ErrorId()
        data object EntitlementsExpired : ErrorId()
        data object InvalidEntitlements : ErrorId()
        data object InternalError : ErrorId()

        companion object {

            /**
             * The when lists each exception case, and two of them, network and unknown, both map
             * to InternalError.
             */
            fun fromException(exception: DownloadInfoException): ErrorId {
                return when (exception) {
                    DownloadInfoException.NoToken -> NoToken
                    DownloadInfoException.NoEntitlements -> NoEntitlements
                    DownloadInfoException.EntitlementsExpired -> EntitlementsExpired
                    DownloadInfoException.InvalidEntitlements -> InvalidEntitlements
                    DownloadInfoException.Network -> InternalError
                    DownloadInfoException.Unknown -> InternalError
                }
            }

            /**
             * Matching is exact and case-sensitive, and unknown text gives null.
             */
            fun fromString(string: String): ErrorId? {
                return when (string) {
                    "no_token" -> NoToken
                    "no_entitlements" -> NoEntitlements
                    "entitlements_expired" -> EntitlementsExpired
                    "invalid_entitlements" -> InvalidEntitlements
                    "internal_error" -> InternalError
                    else -> null
                }
            }
        }
    }
    companion object {

        /**
         * For example, {"no_token":"sign-in","internal_error":"paywall"} gives NoToken to
         * SignInScreen and InternalError to PaywallScreen. Values that are not strings are skipped
         * without a log, so {"no_token":5} leaves the map empty and returns null.
         */
        fun parse(json: JSONObject): EditionsErrorAssetMapping? {
            val mapping: Map<String, String?> = buildMap {
                for (key in json.keys()) {
                    val value = json.opt(key)
                    (value as? String)?.let {
                        put(key, it)
                    }
                }
            }.takeIf { it.isNotEmpty() } ?: run {
                Log.error { "Got a mapping config but it contains invalid data: $json" }
                return null
            }

            // The return inside mapValues leaves parse itself, so one bad value drops the whole
            // mapping.
            val assetPackHtmlFileMapping: Map<String, AssetPackHtmlFile> = mapping.mapValues { (_, assetPackHtmlFile) ->
                when (assetPackHtmlFile) {
                    "paywall" -> AssetPackHtmlFile.PaywallScreen
                    "register" -> AssetPackHtmlFile.Register
                    "sign-in" -> AssetPackHtmlFile.SignInScreen
                    else -> {
                        Log.error { "Unsupported mapping: $assetPackHtmlFile" }
                        return null
                    }
                }
            }

            // Keys are checked only after every value has passed, so an unsupported value is
            // logged before an unknown key.
            return assetPackHtmlFileMapping.map { (key, value) ->
                (ErrorId.fromString(key) ?: run {
                    Log.error { "Unknown error ID: $key" }
                    return null
                }) to value
            }.toMap().let {
                EditionsErrorAssetMapping(mapping = it)
            }
        }
    }
}
