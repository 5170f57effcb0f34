package fi.selbenix.common.appconfig

/**
 * Turns an appconfig colour ("RRGGBB", "#RGB", "#RRGGBB" or "#RRGGBBAA", alpha last) into the form
 * android.graphics.Color.parseColor reads ("#RRGGBB" or "#AARRGGBB"). Other values (colour names)
 * come back unchanged.
 */
fun getColorString(value: String): String {
    val hex = value.trim().removePrefix("#")
    if (hex.any { Character.digit(it, 16) < 0 }) return value.trim()
    return when (hex.length) {
        3 -> "#" + hex.map { "$it$it" }.joinToString("")
        6 -> "#$hex"
        8 -> "#" + hex.substring(6) + hex.substring(0, 6)
        else -> value.trim()
    }
}
