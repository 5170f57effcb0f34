/*
 * Defers one call until invoke(): classId 0 passes target to StandaloneApp.appConfigLambda as an
 * AppConfig, and any other id passes it to PhotoGalleryFragment.fragmentLambda2.
 */
package fi.selbenix.maggio.library

import fi.selbenix.maggio.library.io.model.AppConfig
import fi.selbenix.maggio.library.news.photogallery.PhotoGalleryFragment

/**
 * Runs one of two lambdas, chosen by [classId], on [target].
 */
internal class StandaloneAppLambda3(private val classId: Int, private val target: Any) : () -> Any? {
    override fun invoke(): Any? {
        return when (classId) {
            // The cast happens at invoke time, so a mismatched target throws ClassCastException
            // then.
            0 -> StandaloneApp.appConfigLambda(target as AppConfig)
            else -> PhotoGalleryFragment.fragmentLambda2(target as PhotoGalleryFragment)
        }
    }
}
