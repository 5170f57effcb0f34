/*
 * Builds two independent Picasso instances, one general and one for the photo gallery. Each has
 * its own Cronet-backed downloader, and both downloaders share one CronetEngine and one
 * NetworkStateProvider. Each instance also gets its own LRU memory cache, so evictions in one
 * never affect the other. Because the constructor is private, configure is the only way to obtain
 * a provider.
 */
package fi.selbenix.maggio.library.util

import android.content.Context
import com.squareup.picasso.LruCache
import com.squareup.picasso.Picasso
import fi.selbenix.common.CoroutineContexts
import fi.selbenix.common.PicassoCronetDownloader
import fi.selbenix.common.coroutines.withOuterScopeContext
import fi.selbenix.common.networking.NetworkStateProvider
import org.chromium.net.CronetEngine

class PicassoProvider private constructor(
    val picasso: Picasso,
    val photoGalleryPicasso: Picasso,
    val cache: LruCache
) {
    companion object {
        /**
         * This is a suspend function because downloader creation switches to the fs coroutine
         * context, so it must be called from a coroutine.
         */
        suspend fun configure(context: Context, cronetEngine: CronetEngine) : PicassoProvider {
            val networkStateProvider = NetworkStateProvider(context)
            // The downloaders are created off the main thread
            val (downloader, photoGalleryDownloader) = CoroutineContexts.fs.withOuterScopeContext {
                Pair(
                    PicassoCronetDownloader(cronetEngine, networkStateProvider),
                    PicassoCronetDownloader(cronetEngine, networkStateProvider)
                )
            }

            // The main Picasso instance gets a memory cache of about 10mb; the photo gallery one gets its own of about 15mb
            val cache = LruCache(10 * 1024 * 1024)
            // The 10 × 1024 × 1024 = 10,485,760-byte cache is also handed to the provider, so
            // callers can inspect or clear it.
            val picasso = Picasso.Builder(context).downloader(downloader).memoryCache(cache).build()
            val galleryCache = LruCache(15 * 1024 * 1024)
            val photoGalleryPicasso = Picasso.Builder(context).downloader(photoGalleryDownloader).memoryCache(galleryCache).build()
            // Only the main cache is exposed. The gallery cache can be reached only through
            // photoGalleryPicasso.
            return PicassoProvider(picasso, photoGalleryPicasso, cache)
        }
    }

}
