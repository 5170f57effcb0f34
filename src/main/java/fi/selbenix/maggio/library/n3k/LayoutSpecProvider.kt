/*
 * Loads the News3000 layout specification named by the app config from the asset pack, using
 * AssetPack.noAssetPack() when the provider has none. Callers must await init before reading
 * layoutSpec.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.CoroutineContexts
import fi.selbenix.common.appconfig.n3k.LayoutSpecification
import fi.selbenix.common.coroutines.withOuterScopeContext
import fi.selbenix.maggio.library.assetpacks.AssetPack
import fi.selbenix.maggio.library.assetpacks.AssetPackProvider
import fi.selbenix.maggio.library.io.model.AppConfig

class LayoutSpecProvider internal constructor(appConfig: AppConfig, assetPackProvider: AssetPackProvider) {
    private val assetName: String? = appConfig.news3000Asset
    private val assetAccess: AssetAccess = AssetAccess.newWithAssetPack(
        assetPackProvider.assetPack ?: AssetPack.noAssetPack()
    )

    var layoutSpec: LayoutSpecification? = null
        private set

    suspend fun init() {
        val asset = withOuterScopeContext(CoroutineContexts.fs) {
            loadConfigAsset(assetName, assetAccess)
        }
        // layoutSpec stays null if the config names no asset, the asset is missing, or parsing
        // fails.
        layoutSpec = withOuterScopeContext(CoroutineContexts.cpu) {
            processAsset(asset)
        }
    }
}
