/*
 * Two steps of layout spec loading: loadConfigAsset fetches raw bytes by asset name, and
 * processAsset parses them as JSON into a LayoutSpecification with Gson. Both return null instead
 * of throwing, and log a warning for a missing asset or a parse error.
 */
@file:JvmName("LayoutSpecProviderKt")

package fi.selbenix.maggio.library.n3k

import com.google.gson.GsonBuilder

import fi.selbenix.common.Log
import fi.selbenix.common.appconfig.n3k.LayoutSpecification
import fi.selbenix.common.appconfig.n3k.registerTypeAdapters

import java.io.ByteArrayInputStream
import java.io.InputStreamReader

internal fun loadConfigAsset(assetName: String?, assetAccess: AssetAccess): ByteArray? {
    if (assetName == null) {
        return null
    }
    return assetAccess.data(assetName).also {
        if (it == null) {
            Log.warn("News3000 config asset '$assetName' not found in asset pack")
        }
    }
}

internal fun processAsset(asset: ByteArray?): LayoutSpecification? {
    if (asset == null) {
        Log.debug("No asset found to process, returning null spec")
        return null
    }

    val byteArrayInputStream = ByteArrayInputStream(asset)
    val reader = InputStreamReader(byteArrayInputStream)

    // A new Gson with the shared type adapters is built on every call.
    val gsonBuilder = GsonBuilder()
    registerTypeAdapters(gsonBuilder)
    val gson = gsonBuilder.create()

    return try {
        gson.fromJson(reader, LayoutSpecification::class.java)
    } catch (e: Exception) {
        Log.warn("Exception parsing News3000 asset: $e")
        null
    } finally {
        // The reader is closed whether parsing succeeds or fails.
        reader.close()
    }
}
