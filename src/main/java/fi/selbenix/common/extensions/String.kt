package fi.selbenix.common.extensions

import android.net.Uri

/**
 * The block runs only for non-blank strings. Blank or null input returns null.
 */
inline fun String?.ifNotNullOrBlank(block: (String) -> Unit): String? {
    return if (this != null && !this.isBlank()) {
        block(this)
        this
    } else {
        null
    }
}

fun String?.ifNotNullOrBlank(): String? {
    return if (this != null && !this.isBlank()) {
        this
    } else {
        null
    }
}

/**
 * Percent-encodes the string, leaving the characters that are allowed in a URL query unescaped.
 */
fun String?.encodeUrlQueryAllowed(): String? {
    // Returns null for null input. '&', '=' and '?' stay unescaped, so query separators inside
    // values are not encoded.
    return Uri.encode(this, "!\$&\\'()*+,-./0123456789:;=?@ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz~")
}

/**
 * Returns substring of the `CharSequence`, defined by supplied size `charCount`, counting from the start of the CharSequence
 *
 * @param charCount if `charCount` is larger than the actual length of the `CharSequence`,
 * the `CharSequence` itself will be returned
 */
fun String.prefix(charCount: Int): String {
    // "abcdef".prefix(3) gives "abc". A negative charCount throws StringIndexOutOfBoundsException.
    return if (charCount > this.length) {
        this
    } else {
        this.substring(0, charCount)
    }
}

/**
 * Returns substring of the `CharSequence`, defined by supplied size charCount, counting from the last such character.
 *
 * @param charCount if charCount is larger than the actual length of the `CharSequence`,
 * the `CharSequence` itself will be returned
 */
fun String.suffix(charCount: Int): String {
    return if (charCount > this.length) {
        this
    } else {
        // "abcdef".suffix(2) takes indices 4 until 6, giving "ef". A negative charCount throws.
        this.substring(this.length - charCount, this.length)
    }
}
