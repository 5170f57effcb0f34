package fi.selbenix.maggio.library.assetpacks

import android.graphics.Typeface
import fi.selbenix.maggio.library.Provider

/**
 * Returns a [Typeface] (or default, if no overriding one is present) for the given font name.
 *
 * @param fontName Font name to lookup. If `"default"` or `"system"`, returns the platform's default typeface.
 * @param default Typeface to return, if not found.
 *
 * @return Typeface matching the [fontName].
 */
@JvmOverloads
fun typeface(fontName: String, default: Typeface = Typeface.DEFAULT): Typeface {
    // These two names return Typeface.DEFAULT even when the caller passed a different default.
    if (fontName == "default" || fontName == "system") {
        return Typeface.DEFAULT
    }

    val assetPack = Provider.static.assetPackProvider.assetPack
    // A new Typeface is created from the file on every call. With no pack or no matching font
    // file, the default is returned.
    return assetPack?.fontFile(fontName)?.let { Typeface.createFromFile(it) }
        ?: default
}

/**
 * Returns a [Typeface], or null, if not found.
 *
 * @param fontName Font name to lookup. If `"default"` or `"system"`, returns the platform's default typeface.
 *
 * @return Typeface matching the [fontName], or null if not found.
 */
fun optionalTypeface(fontName: String?): Typeface? {
    if (fontName == null) {
        return null
    }

    if (fontName == "default" || fontName == "system") {
        return Typeface.DEFAULT
    }

    val assetPack = Provider.static.assetPackProvider.assetPack
    // Null when there is no asset pack or the pack has no file for this name.
    return assetPack?.fontFile(fontName)?.let { Typeface.createFromFile(it) }
}
