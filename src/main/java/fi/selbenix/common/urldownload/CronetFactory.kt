/*
 * Builds Cronet engines for downloads, preferring the Play Services Cronet provider and falling
 * back to Cronet's Java implementation when that provider cannot be installed. The first create
 * call tries the installation and caches the outcome, so later calls skip the attempt whether it
 * worked or not. Because create is synchronized, only one caller at a time can make that attempt.
 * Each engine gets HTTP/2 and Brotli, public-key pins for two hosts unless pinning is disabled,
 * and a disk HTTP cache only when a cache config is passed.
 */
package fi.selbenix.common.urldownload

import android.content.Context
import com.google.android.gms.common.GooglePlayServicesRepairableException
import com.google.android.gms.net.CronetProviderInstaller
import com.google.android.gms.tasks.Tasks
import fi.selbenix.common.Assertions
import fi.selbenix.common.Log
import java.io.File
import java.util.Date
import java.util.GregorianCalendar
import org.chromium.net.CronetEngine
import org.chromium.net.impl.JavaCronetProvider

internal object CronetFactory {
    // Cached result of the Play Services Cronet provider installation attempt
    private var usePlayCronetEngine: Boolean? = null

    @JvmOverloads
    @Synchronized
    fun create(context: Context, isCertificatePinningDisabled: Boolean, cacheConfig: CacheConfig? = null): CronetEngine {
        // Tasks.await blocks until the provider installation finishes, so this must not run on the
        // main thread.
        Assertions.assertNotMainThread()
        // A stored false also skips the install, so after one failure every later engine uses the
        // Java provider.
        val usePlayCronetEngine: Boolean = this.usePlayCronetEngine ?: try {
            Tasks.await(CronetProviderInstaller.installProvider(context))
            true
        } catch (e: Throwable) {
            Log.warn(e)
            // Tasks.await wraps a task failure in an ExecutionException, so a repairable Play
            // Services error shows up as the cause. It is only logged, and the engine still falls
            // back.
            if (e.cause is GooglePlayServicesRepairableException) {
                Log.debug { "Google Play Services repairable. Not doing anything for now." }
            }
            false
        }
        this.usePlayCronetEngine = usePlayCronetEngine
        val builder: CronetEngine.Builder = if (usePlayCronetEngine) CronetEngine.Builder(context) else JavaCronetProvider(context).createBuilder()
        builder.enableHttp2(true)
        builder.enableBrotli(true)
        if (!isCertificatePinningDisabled) {
            val fileDate: Date = GregorianCalendar(2100, 0, 1).getTime()
            val pinnedKeysString = certificatePublicKeysMatchingFingerprints()
            // The false flag limits the pins to these exact host names, not their subdomains.
            // fileDate is when the pins expire.
            builder.addPublicKeyPins("appdata.vendor.example", pinnedKeysString, false, fileDate)
            builder.addPublicKeyPins("data.vendor.example", pinnedKeysString, false, fileDate)
        }
        // Without a config, no storage path is set and the HTTP cache stays off.
        if (cacheConfig !== null) {
            cacheConfig.cacheDir.ensureDirExists()
            builder.setStoragePath(cacheConfig.cacheDir.getAbsolutePath())
            builder.enableHttpCache(CronetEngine.Builder.HTTP_CACHE_DISK, cacheConfig.cacheSize)
        }
        return builder.build()
    }

    /**
     * cacheDir becomes the engine's storage path, and cacheSize is the byte limit passed for the
     * disk HTTP cache.
     */
    data class CacheConfig(val cacheDir: File, val cacheSize: Long)
}
