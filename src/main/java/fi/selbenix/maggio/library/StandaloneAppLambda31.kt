package fi.selbenix.maggio.library

import fi.selbenix.maggio.library.news.photogallery.PhotoGalleryFragment

/**
 * Runs one of two lambdas, chosen by [classId], on [target].
 */
internal class StandaloneAppLambda31(private val classId: Int, private val target: Any) : () -> Any? {
    override fun invoke(): Any? {
        return when (classId) {
            // Only 0 selects StandaloneApp. Every other value treats target as
            // PhotoGalleryFragment, and a mismatched cast throws.
            0 -> StandaloneApp.appLambda2(target as StandaloneApp)
            else -> PhotoGalleryFragment.fragmentLambda3(target as PhotoGalleryFragment)
        }
    }
}
