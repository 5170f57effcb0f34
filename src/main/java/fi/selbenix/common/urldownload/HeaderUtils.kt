package fi.selbenix.common.urldownload

internal object HeaderUtils {
    /** Repeated headers are joined with ", ", as HTTP allows for list-valued fields. */
    fun getFlattenedHeaderFields(headers: Map<String, List<String>>): Map<String, String> =
        headers.mapValues { it.value.joinToString(", ") }

    /** Cronet takes only ASCII in header names and values; anything else becomes '?'. */
    fun lossyConvertToAscii(value: String): String =
        value.map { if (it.code in 0x20..0x7e || it == '\t') it else '?' }.joinToString("")
}
