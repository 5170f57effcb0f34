/*
 * Holds the reader's one shared instance, with its ad manager, display resolution, configuration,
 * bookmarks gateway and event writer. configureInstance must run before instance is read, since
 * the getter throws otherwise; a second call replaces the instance and drops the settings made on
 * the old one. The global key-value store is built on first request and then reused, under the
 * companion's lock.
 */
package fi.selbenix.editions.reader

import android.content.Context
import android.view.Display
import fi.selbenix.ads.AdManager
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.KeyValueStore
import fi.selbenix.common.NormalClock
import fi.selbenix.common.analytics.EventWriter
import fi.selbenix.editions.reader.bookmarks.BookmarksGateway
import fi.selbenix.editions.reader.editions.EditionsReaderConfiguration
import fi.selbenix.editions.reader.util.DisplayResolution
import java.io.File

/**
 * The reader's process-wide settings, set up by the SDK's initialisation.
 */
class EditionsReader private constructor(
    val adManager: AdManager,
    val displayResolution: DisplayResolution,
) {
    /**
     * Null until setEditionsReaderConfiguration runs; only that setter writes it.
     */
    var configuration: EditionsReaderConfiguration? = null
        private set
    var bookmarksGateway: BookmarksGateway? = null
        private set

    /** Where the reader writes its analytics events; set by the SDK. */
    var eventWriter: EventWriter? = null

    fun setEditionsReaderConfiguration(configuration: EditionsReaderConfiguration) {
        this.configuration = configuration
    }

    /**
     * Passing null clears the gateway.
     */
    fun setBookmarksGateway(bookmarksGateway: BookmarksGateway?) {
        this.bookmarksGateway = bookmarksGateway
    }

    companion object {
        private var sharedInstance: EditionsReader? = null
        private var globalKeyValueStore: KeyValueStore? = null

        /** Throws until [configureInstance] has run. */
        @JvmStatic
        val instance: EditionsReader
            get() = sharedInstance ?: throw IllegalStateException("EditionsReader is not configured")

        /**
         * Lets callers check before reading instance, which throws when nothing is configured.
         */
        val isConfigured: Boolean get() = sharedInstance != null

        @JvmStatic
        fun configureInstance(adManager: AdManager, display: Display, context: Context) {
            sharedInstance = EditionsReader(adManager, DisplayResolution(display, context))
        }

        /** Parameters that ad and article web views keep across sessions, one store per process. */
        @JvmStatic
        @Synchronized
        fun getGlobalKeyValueStore(context: Context): KeyValueStore = globalKeyValueStore
            ?: KeyValueStore(File(context.filesDir, "editions_global_parameters.json"), ExecutorPool.fsExecutor, NormalClock())
                .also { globalKeyValueStore = it }
    }
}
