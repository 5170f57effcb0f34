package fi.selbenix.maggio.library.util

import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.standalone.R

object UiStringHelper {
    /** The title of the sign-in group: the signed-in user's name, else "Sign in". */
    fun getSignInTitle(localeContext: LocaleContext, userProfile: UserProfile): String =
        userProfile.userName ?: localeContext.getString(R.string.ui_sign_in_button_title)
}
