package fi.selbenix.maggio.library.assetpacks

import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.util.DisplayMetrics
import fi.selbenix.common.Helpers
import org.apache.commons.io.FilenameUtils
import java.io.File
import kotlin.math.ceil
import kotlin.math.max

/**
 * Represents a processed asset pack. Provides runtime access to assets.
 */
class AssetPack(assetsDir: String,
                drawableTargetDensity: DisplayMetrics,
                displayDpiScale: Float) {
    /**
     * The location of the directory containing the assets on disk.
     */
    val assetsDir: String
    /**
     * The File object of the assets directory.
     */
    val assetsDirFile: File

    /**
     * The display metrics used as the target density of bitmap based drawables.
     */
    private val drawableTargetDensity: DisplayMetrics
    private val displayDpiScale: Float
    init {
        this.assetsDir = assetsDir
        assetsDirFile = File(assetsDir)
        this.drawableTargetDensity = drawableTargetDensity
        this.displayDpiScale = displayDpiScale
    }
    /**
     * Returns a file object matching the given name and having the same suffix as
     * requested. If an exact match can not be found, will try a default file name, or
     * else will look for the largest quality file, and ultimately for a file without
     * a dpi suffix. If a file object is not found, will return a File object of just
     * directory and file names glued together.
     *
     * @param fileName
     * The file name to load.
     * @return The preferred quality file. Will also include a guaranteed non-null file
     * object as the final return value.
     */
    private fun loadImageFile(fileName: String?): File {
        // The requested scale is clamped between 1x and 3x
        val desiredDensityScale = Helpers.clamp(ceil(displayDpiScale).toInt(), 1, 3)

        // Examples: displayDpiScale 2.625 rounds up to 3 and gives "@3x". 1.5 gives "@2x". 0 (see
        // noAssetPack) clamps to 1 and gives "" (no suffix).
        val desiredFileSuffixPerDpi = fileSuffixForDpiScale(desiredDensityScale)
        val indexOfFilenameBase: Int
        if (fileName == null) {
            indexOfFilenameBase = 0
        } else {
            // NUL is rejected before the name reaches any File or path API.
            if (fileName.indexOf('\u0000') >= 0) {
                throw IllegalArgumentException("Null character present in file/path name. There are no known legitimate use cases for such data, but several injection attacks may use it")
            }
            // This is the index just after the last '/' or '\'. With no separator it is -1 + 1 =
            // 0, so the whole name is the base name.
            indexOfFilenameBase = max(fileName.lastIndexOf('/').toDouble(),
                fileName.lastIndexOf('\\').toDouble()).toInt() + 1
        }
        // The base name without its extension, as the tree search compares each file's name.
        val filenameBaseName: String? = FilenameUtils.removeExtension(fileName?.substring(indexOfFilenameBase))
        val namePrefix = FilenameUtils.removeExtension(fileName)
        val indexOfExtension = FilenameUtils.indexOfExtension(fileName)
        // indexOfExtension returns -1 for null, so fileName is non-null whenever the substring is
        // taken.
        val nameSuffix = if (indexOfExtension == -1) "" else fileName!!.substring(indexOfExtension + 1)
        // Combine the name prefix with a dpi suffix for lookup
        val fullFileName =
            if (nameSuffix.isNotBlank()) namePrefix + desiredFileSuffixPerDpi + "." + nameSuffix
            else namePrefix + desiredFileSuffixPerDpi

        val requestedFile = File(assetsDir, fullFileName)
        if (requestedFile.exists()) {
            return requestedFile
        }
        // Try to match against the file name only, searching the whole directory tree.
        var chosenFile = requestedFile.parentFile?.walk()?.find { v ->
            FilenameUtils.removeExtension(v.name) == filenameBaseName + desiredFileSuffixPerDpi
        }
        if (chosenFile != null && chosenFile.exists()) {
            return chosenFile
        }
        // If we wanted default, try @1x
        if (desiredFileSuffixPerDpi.isEmpty()) {
            chosenFile = requestedFile.parentFile?.walk()?.find { v ->
                FilenameUtils.removeExtension(v.name) == filenameBaseName + "@1x"
            }
            if (chosenFile != null && chosenFile.exists()) {
                return chosenFile
            }
        }
        // Fall back to the largest quality
        chosenFile = requestedFile.parentFile?.walk()?.find { v ->
            FilenameUtils.removeExtension(v.name) == filenameBaseName + "@3x"
        }
        if (chosenFile != null && chosenFile.exists()) {
            return chosenFile
        }
        // Then try the name without any dpi suffix
        chosenFile =
            requestedFile.parentFile?.walk()?.find { v -> FilenameUtils.removeExtension(v.name) == filenameBaseName }
        if (chosenFile != null && chosenFile.exists()) {
            return chosenFile
        }
        // If still none found, simply return the original desired file.
        return File(assetsDir, fileName)
    }

    private fun fileSuffixForDpiScale(dpiScale: Int): String {
        return if (dpiScale == 1) "" else "@" + dpiScale + "x"
    }
    /**
     * Returns the absolute path of the file with the given name in the asset pack, or null
     * if it does not exist.
     *
     * @param fileName
     * The filename to load.
     * @return The absolute path to the found file.
     */
    fun getFilePath(fileName: String): String? {
        val file = getFile(fileName)
        return file?.absolutePath
    }
    /**
     * Returns the file with the given name in the asset pack, or null if it does not exist.
     *
     * @param fileName
     * The filename to load.
     * @return The File object for the file.
     */
    fun getFile(fileName: String): File? {
        // An exact name only, without the density-suffix lookup that getDrawable uses.
        val file = File(assetsDir,
            fileName)
        return if (!file.exists()) {
            null
        } else file
    }
    /**
     * Returns the contents of the file with the given name in the asset pack.
     *
     * @param fileName
     * The filename to load.
     * @return The data or null if not found.
     */
    fun getDataFile(fileName: String): ByteArray? {
        val file = File(assetsDir,
            fileName)
        return if (!file.exists()) {
            null
        } else file.readBytes()
    }
    /**
     * Returns a Drawable created from the best matching image file, or null if no file is found.
     *
     * @param fileName
     * The filename to load.
     * @return Drawable object, or null if the file does not exist or can not be decoded.
     */
    fun getDrawable(fileName: String): Drawable? {
        val image = loadImageFile(fileName)
        if (!image.exists()) {
            return null
        }
        val returnDrawable = Drawable.createFromPath(image.path)
        // Bitmaps are rescaled for the given display metrics rather than the decoder's default
        // density.
        if (returnDrawable is BitmapDrawable) {
            (returnDrawable as BitmapDrawable).setTargetDensity(drawableTargetDensity)
        }
        return returnDrawable
    }
    /**
     * Looks for the font file with the given name in the asset pack.
     *
     * @param fontName
     * The name of the font file without extension
     * @return The font file, or null if not found.
     */
    fun fontFile(fontName: String): File? {
        val fontExtension = arrayOf(".ttf", ".otf")
        // .ttf is tried before .otf; the first existing file wins.
        for (extension in fontExtension) {
            val fontFile = File(assetsDir,
                fontName + extension)
            if (fontFile.exists()) {
                return fontFile
            }
        }
        return null
    }

    companion object {
        fun noAssetPack(): AssetPack {
            // Scale 0 clamps to 1x, so lookups use unsuffixed names.
            return AssetPack("", DisplayMetrics(), 0f)
        }
    }
}
