package fi.selbenix.maggio.library.n3k

import fi.selbenix.maggio.library.assetpacks.AssetPack

/**
 * Reads files of the asset pack by name; null when the file is missing.
 */
interface AssetAccess {
    fun data(name: String): ByteArray?

    companion object {
        fun newWithAssetPack(assetPack: AssetPack): AssetAccess = object : AssetAccess {
            override fun data(name: String): ByteArray? = assetPack.getDataFile(name)
        }
    }
}
