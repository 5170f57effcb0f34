package fi.selbenix.common.urldownload

import java.io.File

/** Convenience method for creating directories recursively. */
fun File.ensureDirExists(): Boolean = exists() || mkdirs()
