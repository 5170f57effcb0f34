/*
 * Keeps the selector script and the ad packages on disk in step. Construction registers the load
 * listener, restores the stored script, ETag and selector state, then refreshes. A refresh
 * downloads with the stored ETag and re-injects when a new body arrives, carrying over the old
 * selector's state. It then reconciles adsDir with the script's ad list. pendingAds and
 * isDownloadingSelector drive onAllAdsComplete and isDownloadingAds. Selector state is saved after
 * calls that can change it.
 */
package fi.selbenix.ads

import fi.selbenix.ads.interfaces.AdLoading
import fi.selbenix.ads.interfaces.AdManagerListening
import fi.selbenix.common.KeyValueStore
import fi.selbenix.common.Log
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Owns the slot ad selector: loads the stored script, refreshes it from the backend, loads the ad
 * packages the script lists into [adsDir], enables each loaded ad in the script, and asks it for
 * the ad of a slot. All selector calls run on the UI executor of [files].
 */
class SlotAdManager(
    private val files: SlotAdFiles,
    private val downloader: SlotAdSelectorDownloader,
    private val adsDir: File,
    private val adLoading: AdLoading,
    listening: AdManagerListening,
    private val manager: AdManagerInternal,
    private val globalParameters: KeyValueStore,
    private val listener: Listener,
) {
    interface Listener {
        fun onAdSelectorInjected()
        fun onAllAdsComplete()
    }

    private var selector: ISlotAdSelector? = null
    private var etag: String? = null
    /**
     * Set before the stored files load and while a download runs; refresh returns at once
     * meanwhile, so only one download is in flight.
     */
    private var isDownloadingSelector = false
    /**
     * Server codes asked to load and not finished; Set.add rejects duplicates, so an ad is not
     * requested twice.
     */
    private val pendingAds = mutableSetOf<String>()

    /**
     * Hears every ad load of the manager; loadFinished filters out the others.
     */
    private val loadListener = object : AdManager.PersistentListener() {
        override fun onLoaded(serverCode: String, adFolder: File) = loadFinished(serverCode, adFolder, true)

        override fun onLoadFailed(serverCode: String, adFolder: File) = loadFinished(serverCode, adFolder, false)
    }

    init {
        listening.addPersistentListener(loadListener)
        isDownloadingSelector = true
        files.load { contents ->
            etag = contents.etag
            contents.javascript?.let { inject(it, contents.state) }
            isDownloadingSelector = false
            // Runs after the restore, so the stored ETag goes with the request.
            refresh()
        }
    }

    fun refresh() {
        if (isDownloadingSelector) return
        isDownloadingSelector = true
        downloader.download(etag) { result ->
            files.uiExecutor.execute {
                if (result is SlotAdSelectorDownloader.Result.Downloaded) {
                    etag = result.etag
                    files.saveSelector(result.javascript, result.etag)
                    // The old selector's state is read before inject releases it. NotModified and
                    // Failed keep the old selector but still run loadAds.
                    inject(result.javascript, selector?.getState())
                }
                isDownloadingSelector = false
                loadAds()
            }
        }
    }

    private fun inject(javascript: String, state: String?) {
        selector?.release()
        // A failing script leaves selector null. loadAds then lists nothing and deletes every
        // package in adsDir.
        selector = try {
            SlotAdSelector(javascript, globalParameters)
        } catch (e: Exception) {
            Log.error(e)
            manager.addErrorAnalyticsEvent(JSONArray().put("slotads").put("selector"), JSONObject().put("message", e.toString()))
            null
        }
        state?.let { selector?.setState(it) }
        // Called even when no selector could be made.
        listener.onAdSelectorInjected()
    }

    private fun loadAds() {
        val adList = selector?.getAdList() ?: emptyList()
        val listed = adList.map { it.id }.toSet()
        // Packages the script no longer lists are deleted first.
        adLoading.getAdIdentifiers(adsDir).filter { it !in listed }.forEach { adLoading.deleteAd(it, adsDir) }
        adList.forEach { info ->
            when {
                adLoading.hasLoadedAd(info.id, adsDir) -> selector?.enableAd(info.id)
                // add is true only for a new id, which is then loaded with release id 0.
                pendingAds.add(info.id) -> adLoading.loadAd(info.id, info.url, 0, adsDir)
            }
        }
        // With nothing pending, completion is reported at once.
        if (pendingAds.isEmpty()) listener.onAllAdsComplete()
    }

    private fun loadFinished(serverCode: String, adFolder: File, loaded: Boolean) {
        // Ignores loads in other folders and codes not pending here, such as a repeated callback.
        if (adFolder != adsDir || !pendingAds.remove(serverCode)) return
        if (loaded) {
            selector?.enableAd(serverCode)
            // A failed load is not enabled but still leaves pendingAds.
            saveState()
        }
        if (pendingAds.isEmpty()) listener.onAllAdsComplete()
    }

    fun isDownloadingAds(): Boolean = isDownloadingSelector || pendingAds.isNotEmpty()

    /**
     * The flight of the ad the selector picks for [slotName], or null when it picks none or the
     * picked ad is not on disk.
     */
    fun nextFlightForSlot(slotName: String): SlotAdFlight? {
        val result = selector?.getAd(slotName) ?: return null
        // Saved before parsing, since getAd may change the selector state even when no ad results.
        saveState()
        // Both '{"id":"a1"}' and '"a1"' give "a1". A number, an empty id or unparsable text gives
        // null.
        val identifier = when (val value = try { JSONTokener(result).nextValue() } catch (e: Exception) { null }) {
            is JSONObject -> value.optString("id").takeIf { it.isNotEmpty() }
            is String -> value
            else -> null
        } ?: return null
        if (!adLoading.hasLoadedAd(identifier, adsDir)) return null
        val ad = adLoading.getAd(identifier, adsDir) ?: return null
        return SlotAdFlight(ad, slotName)
    }

    fun onAdDidDisplay(ad: Ad, slotName: String) {
        selector?.adDidDisplay(ad.identifier, slotName)
        saveState()
    }

    fun onAdDidNotDisplay(ad: Ad, slotName: String) {
        selector?.adDidNotDisplay(ad.identifier, slotName)
        saveState()
    }

    private fun saveState() {
        selector?.getState()?.let { files.saveState(it) }
    }
}
