package fi.selbenix.maggio.library.books

import android.content.Context
import android.graphics.Typeface
import fi.selbenix.booklibraryui.binding.DataBindingValueProvider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.assetpacks.optionalTypeface

/**
 * The book library's fonts from the app's asset pack: a key is the name of a font file there
 * ("default"/"system" for the platform's). StandaloneApp makes one for an app with a books
 * configuration ([context] and [userProfile] are the app's).
 */
class BooksResourceProvider(val context: Context, val userProfile: UserProfile) : DataBindingValueProvider.Fonts {
    override fun font(key: String): Typeface? = optionalTypeface(key)
}
