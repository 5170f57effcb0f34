package fi.selbenix.maggio.library

import fi.selbenix.maggio.library.news.photogallery.PhotoGalleryFragment

/**
 * Runs one of two lambdas, chosen by [classId], on [target].
 */
internal class StandaloneAppLambda29(private val classId: Int, private val target: Any) : () -> Any? {
    override fun invoke(): Any? {
        return when (classId) {
            // Only 0 selects StandaloneApp. Every other value treats target as
            // PhotoGalleryFragment, and a mismatched cast throws.
            0 -> StandaloneApp.appLambda1(target as StandaloneApp)
            else -> PhotoGalleryFragment.fragmentLambda1(target as PhotoGalleryFragment)
        }
    }
}
