package fi.selbenix.common

/** A size in whole pixels (or dp, as the caller says). */
data class IntSize(val width: Int, val height: Int) {
    /**
     * This size scaled, keeping its aspect ratio, to the smallest size that covers [target].
     */
    fun aspectFill(target: IntSize): IntSize {
        if (width <= 0 || height <= 0) return target
        val scale = maxOf(target.width.toDouble() / width, target.height.toDouble() / height)
        return IntSize(Math.round(width * scale).toInt(), Math.round(height * scale).toInt())
    }
}
