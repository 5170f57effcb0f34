package fi.selbenix.ads

import fi.selbenix.common.Helpers
import java.io.File
import java.util.concurrent.Executor

/**
 * The slot ad selector script, its ETag and the selector's saved state on disk. Files are read and
 * written on [backgroundExecutor]; results come back on [uiExecutor].
 */
class SlotAdFiles(
    val uiExecutor: Executor,
    private val backgroundExecutor: Executor,
    private val javascriptFile: File,
    private val etagFile: File,
    private val stateFile: File,
) {
    class Contents(val javascript: String?, val etag: String?, val state: String?)

    fun load(completion: (Contents) -> Unit) {
        backgroundExecutor.execute {
            val contents = Contents(read(javascriptFile), read(etagFile), read(stateFile))
            uiExecutor.execute { completion(contents) }
        }
    }

    fun saveSelector(javascript: String, etag: String?) {
        backgroundExecutor.execute {
            Helpers.saveBytesToDisk(javascriptFile, javascript.toByteArray())
            if (etag != null) Helpers.saveBytesToDisk(etagFile, etag.toByteArray()) else etagFile.delete()
        }
    }

    fun saveState(state: String) {
        backgroundExecutor.execute { Helpers.saveBytesToDisk(stateFile, state.toByteArray()) }
    }

    private fun read(file: File): String? = file.takeIf { it.exists() }?.let { Helpers.loadStringFromDisk(it) }
}
