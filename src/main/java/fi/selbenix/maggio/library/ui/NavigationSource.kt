package fi.selbenix.maggio.library.ui

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * Where the user came from to a screen, sent with the analytics of what the screen shows.
 */
sealed class NavigationSource : Parcelable {
    @Parcelize
    data object UniversalLink : NavigationSource()

    @Parcelize
    data object BackButton : NavigationSource()

    @Parcelize
    data class SectionFront(val name: String?) : NavigationSource()

    @Parcelize
    data class PushNotification(val data: Map<String, String>) : NavigationSource()

    @Parcelize
    data class Article(val title: String?) : NavigationSource()

    fun stringRepresentation(): String = when (this) {
        UniversalLink -> "UniversalLink"
        BackButton -> "BackButton"
        is SectionFront -> "SectionFront"
        is PushNotification -> "PushNotification"
        is Article -> "Article"
    }
}
