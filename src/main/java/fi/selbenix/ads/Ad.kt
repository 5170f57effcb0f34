package fi.selbenix.ads

import fi.selbenix.common.Helpers
import java.io.File
import org.json.JSONObject

/**
 * An ad package in `<containerDir>/<identifier>/`. Its local index (`index.json`) is the package
 * index as downloaded, plus the `release_id` it was loaded for.
 */
class Ad(val identifier: String, val containerDir: File) {
    enum class State { NONE, LOADING, EXISTS, FAILED }

    val adDir: File get() = File(containerDir, identifier)

    val localIndex: File get() = File(adDir, INDEX_FILE_NAME)

    /** The local index as JSON, null while the package is not on disk. */
    fun index(): JSONObject? = localIndex.takeIf { it.exists() }?.let { Helpers.loadJsonObject(it) }

    override fun equals(other: Any?): Boolean =
        other is Ad && other.identifier == identifier && other.containerDir == containerDir

    override fun hashCode(): Int = identifier.hashCode() * 31 + containerDir.hashCode()

    override fun toString(): String = "Ad($identifier in $containerDir)"

    companion object {
        const val INDEX_FILE_NAME = "index.json"
    }
}
