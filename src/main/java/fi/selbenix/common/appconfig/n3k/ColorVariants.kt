package fi.selbenix.common.appconfig.n3k

data class ColorVariants(
    val light: Color,
    val dark: Color,
) {

    companion object {
        /**
         * Helper function for creating a ColorVariants which is the same for both light and dark
         */
        fun single(color: Color): ColorVariants {
            // Both fields share one instance, so light and dark always match.
            return ColorVariants(color, color)
        }
    }
}
