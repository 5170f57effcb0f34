/*
 * Defers one call until invoke(): classId 0 hands target to
 * StandaloneApp.savedArticlesServiceLambda as a SavedArticlesService, and every other id,
 * including negatives, goes to PhotoGalleryFragment.fragmentLambda4.
 */
package fi.selbenix.maggio.library

import fi.selbenix.maggio.library.news.photogallery.PhotoGalleryFragment
import fi.selbenix.maggio.library.news.savedarticles.SavedArticlesService

/**
 * Runs one of two lambdas, chosen by [classId], on [target].
 */
internal class StandaloneAppLambda4(private val classId: Int, private val target: Any) : () -> Any? {
    override fun invoke(): Any? {
        return when (classId) {
            0 -> StandaloneApp.savedArticlesServiceLambda(target as SavedArticlesService)
            else -> PhotoGalleryFragment.fragmentLambda4(target as PhotoGalleryFragment)
        }
    }
}
