/*
 * Resolves a font name to an Android Typeface. Names starting with "default", plus three "system"
 * names, map to built-in framework typefaces. Any other name is loaded from the asset pack's font
 * file and cached by name. When there is no asset pack or no matching font, an error is logged and
 * a typeface created from the bare name is returned.
 */
@file:JvmName("TypefaceFactory")

package fi.selbenix.maggio.library.ui.view.styles

import android.graphics.Typeface
import fi.selbenix.common.Log
import fi.selbenix.maggio.library.Provider

/**
 * Only typefaces loaded from font files are stored here. The fallback result is never cached, so a
 * missing font is retried and logged on every lookup.
 */
private val typeFaceCache = HashMap<String, Typeface>()

private fun createTypeFace(fontName: String): Typeface {
    typeFaceCache[fontName]?.let {
        return it
    }

    Provider.static.assetPackProvider.assetPack?.fontFile(fontName)?.let {
        val typeFace = Typeface.createFromFile(it)
        typeFaceCache[fontName] = typeFace
        return typeFace
    }

    Log.error("unable to load font file with name: $fontName")
    return Typeface.create(fontName, Typeface.NORMAL)
}

/**
 * The else branch catches unlisted "default…" names: "default-medium" passes isDefaultFontName and
 * ends up as Typeface.DEFAULT.
 */
private fun defaultTypefaceFromName(fontName: String) = when(fontName) {
    "system", "default" -> Typeface.DEFAULT
    "system-italic" -> Typeface.create("sans-serif", Typeface.ITALIC)
    "system-monospaced-digits",
    "default-monospaced-digits" -> Typeface.MONOSPACE
    "default-light" -> Typeface.create("sans-serif-light", Typeface.NORMAL)
    "default-bold" -> Typeface.DEFAULT_BOLD
    "default-thin" ->
        // Android has a "thin" font in the framework resources but only exposes it in the
        // typefaces.xml family names map. We can however  use that name via an undocumented
        // Typeface.create() call ¯\_(ツ)_/¯
        Typeface.create("sans-serif-thin", Typeface.NORMAL)
    else -> Typeface.DEFAULT
}

/**
 * The check is by prefix, so any "default…" name counts as built-in, while "system…" names count
 * only when they match exactly.
 */
private fun isDefaultFontName(fontName: String): Boolean =
    fontName.startsWith("default") || fontName in setOf("system", "system-italic", "system-monospaced-digits")

fun typefaceFromName(fontName: String): Typeface {
    return if (isDefaultFontName(fontName)) {
        defaultTypefaceFromName(fontName)
    } else {
        createTypeFace(fontName)
    }
}
