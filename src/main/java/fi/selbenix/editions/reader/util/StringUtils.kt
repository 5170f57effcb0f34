package fi.selbenix.editions.reader.util

object StringUtils {
    /** "0aff" gives {0x0a, 0xff}; an odd trailing digit is ignored. */
    @JvmStatic
    fun hexStringToByteArray(s: String): ByteArray =
        ByteArray(s.length / 2) { ((Character.digit(s[it * 2], 16) shl 4) + Character.digit(s[it * 2 + 1], 16)).toByte() }
}
