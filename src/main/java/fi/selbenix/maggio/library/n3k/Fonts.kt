/*
 * Turns a text style's family, style and weight into a FontDescriptor that holds a Typeface and
 * the given size. Three reserved family names map to platform typefaces built in systemTypeface.
 * Any other name is looked up in the families from the layout spec, and its font file is loaded
 * from the current asset pack. Both paths store typefaces in one map keyed by TypefaceKey, so
 * later lookups with the same key return the same Typeface object.
 */
package fi.selbenix.maggio.library.n3k

import android.graphics.Typeface
import android.os.Build
import fi.selbenix.common.Log
import fi.selbenix.common.appconfig.n3k.FontFamily
import fi.selbenix.common.appconfig.n3k.FontStyle
import fi.selbenix.common.appconfig.n3k.LayoutSpecification
import fi.selbenix.common.appconfig.n3k.TextStyleValue
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.assetpacks.AssetPack
import java.util.concurrent.ConcurrentHashMap

public data class Fonts(
    public val families: List<FontFamily>,
) {
    /**
     * This map is declared outside the constructor, so it is left out of equals, and each copy
     * starts with an empty cache.
     */
    private val typefaceCache = ConcurrentHashMap<TypefaceKey, Typeface>()

    public companion object {
        public const val TEXT_SIZE_MULTIPLIER_NAME: String = "textSizeMultiplier"

        public fun make(spec: LayoutSpecification): Fonts {
            return Fonts(spec.fonts)
        }
    }

    public fun fontDescriptor(textStyleValue: TextStyleValue, size: Double): FontDescriptor? {
        return fontDescriptor(
            family = textStyleValue.family,
            style = textStyleValue.style,
            weight = textStyleValue.weight,
            size = size
        )
    }

    public fun fontDescriptor(
        family: String,
        style: FontStyle,
        weight: Int,
        size: Double,
    ): FontDescriptor? {
        return when (family) {
            "system" -> {
                systemFont(Typeface.DEFAULT, style = 0, weight = weight, size = size)
            }
            "system-italic" -> {
                systemFont(Typeface.DEFAULT, style = 2, weight = weight, size = size)
            }
            "system-monospaced-digits" -> {
                systemFont(Typeface.MONOSPACE, style = 0, weight = weight, size = size)
            }
            else -> {
                // A non-system family needs a source with exactly matching style and weight; an
                // unknown name or an unlisted combination gives null, with no fallback.
                families.find { it.familyName == family }?.let { fontFamily ->
                    fontFamily.sources.find { it.style == style && it.weight == weight }?.let {
                        FontDescriptor(
                            typeface = createTypeface(TypefaceKey(it.file, it.weight, it.style)),
                            size = size,
                        )
                    }
                }
            }
        }
    }

    /**
     * A missing asset pack, or a file the asset pack cannot find, is logged and answered with a
     * typeface created from the key's name. That result is not cached, so the next call tries the
     * asset pack again.
     */
    private fun createTypeface(key: TypefaceKey): Typeface {
        val typeface = typefaceCache[key]
        if (typeface != null) {
            return typeface
        }

        getAssetPack()?.fontFile(key.name)?.let {
            val createdTypeface = Typeface.createFromFile(it)
            typefaceCache[key] = createdTypeface
            return createdTypeface
        }

        Log.error("unable to load font file with name: $key")
        return Typeface.create(key.name, 0)
    }

    private fun getAssetPack(): AssetPack? {
        return Provider.static.assetPackProvider.assetPack
    }

    private fun systemFont(
        base: Typeface,
        style: Int,
        weight: Int,
        size: Double,
    ): FontDescriptor {
        return FontDescriptor(
            typeface = systemTypeface(base, style, weight),
            size = size,
        )
    }

    private fun systemTypeface(
        base: Typeface,
        style: Int,
        weight: Int,
    ): Typeface {
        // For example, system-italic passes style 2, and 2 and Typeface.ITALIC (2) is nonzero, so
        // italic is true.
        val italic = style and Typeface.ITALIC != 0
        val key = TypefaceKey(
            name = if (base === Typeface.MONOSPACE) "monospace" else "sans-serif",
            weight = weight,
            style = if (italic) FontStyle.ITALIC else FontStyle.NORMAL
        )

        val typeface = typefaceCache[key]
        if (typeface != null) {
            return typeface
        }

        // Weighted typefaces are only available from API 28; older versions fall back to bold/italic styles
        val createdTypeface = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            // Only weights above 500 count as bold, so 600 is bold while 500 stays regular.
            val bold = weight > 500
            val actualStyle = when {
                italic && bold -> Typeface.BOLD_ITALIC
                italic -> Typeface.ITALIC
                bold -> Typeface.BOLD
                else -> Typeface.NORMAL
            }
            Typeface.create("sans-serif", actualStyle)
        } else {
            // The numeric weight goes to the platform unchanged instead of being reduced to bold
            // or regular.
            Typeface.create(base, weight, italic)
        }

        typefaceCache[key] = createdTypeface
        return createdTypeface
    }
}
