package fi.selbenix.common.richiefetch.manifest

/** The files of an asset pack; each file's URL is its path resolved against [rootUrl]. */
data class Manifest(val rootUrl: String, val files: List<File>) {
    /** [sha256] (lowercase hex) is checked when the manifest gives it. */
    data class File(val path: String, val size: Long, val sha256: String?)
}
