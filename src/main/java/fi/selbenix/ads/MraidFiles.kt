package fi.selbenix.ads

import java.io.File

/**
 * The shared mraid.js of one SDK version: `<baseDir>/<version><suffix>`.
 */
class MraidFiles(private val baseDir: File, private val version: String, private val suffix: String) {
    val mraidFile: File get() = File(baseDir, version + suffix)

    /** mraid.js files of other versions. */
    fun oldMraidFiles(): List<File> =
        baseDir.listFiles()?.filter { it.name.endsWith(suffix) && it != mraidFile } ?: emptyList()
}
