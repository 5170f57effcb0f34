package fi.selbenix.maggio.library.news

import fi.selbenix.common.Log

sealed class ArticleViewTopBarScrollBehavior {

    /** The top bar always stays visible. */
    object AlwaysVisible : ArticleViewTopBarScrollBehavior() {
        /**
         * Changing a KEY makes inputs carrying the old string parse as AlwaysVisible.
         */
        const val KEY = "always_visible"
    }

    /** The top bar shrinks and its controls hide as the user scrolls. */
    object ShrinkAndHideControlsOnScroll : ArticleViewTopBarScrollBehavior() {
        const val KEY = "shrink_and_hide_controls_on_scroll"
    }

    companion object {
        /**
         * Parses a raw string into a [ArticleViewTopBarScrollBehavior].
         * Returns [AlwaysVisible] when the value is missing or unrecognized.
         */
        fun parse(value: String?): ArticleViewTopBarScrollBehavior = when (value) {
            AlwaysVisible.KEY -> AlwaysVisible
            ShrinkAndHideControlsOnScroll.KEY -> ShrinkAndHideControlsOnScroll
            // A missing value falls back to AlwaysVisible without a log. Only an unrecognized
            // value logs a warning.
            null -> AlwaysVisible
            else -> {
                Log.warn("Unknown ArticleViewTopBarScrollBehavior value: $value")
                AlwaysVisible
            }
        }
    }
}
