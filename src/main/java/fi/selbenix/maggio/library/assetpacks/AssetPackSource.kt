package fi.selbenix.maggio.library.assetpacks

import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

/**
 * Holds the asset pack the app uses now; the downloader puts a new one in when the appconfig names
 * one, and the readers follow it through assetPackObservable.
 */
class AssetPackSource {
    private val subject = BehaviorSubject.create<AssetPack>()

    val assetPack: AssetPack?
        get() = subject.value

    /** Emits the current asset pack (once there is one) and every new one. */
    val assetPackObservable: Observable<AssetPack> = subject

    fun injectAssetPack(assetPack: AssetPack) {
        subject.onNext(assetPack)
    }
}

/** The asset pack for the app's readers (fonts, images, HTML, scripts of the layouts). */
class AssetPackProvider(private val source: AssetPackSource) {
    val assetPack: AssetPack?
        get() = source.assetPack

    val assetPackObservable: Observable<AssetPack>
        get() = source.assetPackObservable
}
