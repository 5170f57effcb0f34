/*
 * Declares string key constants; the open-article key's value is "ArticleContext", unlike its
 * name.
 */
package fi.selbenix.maggio.library

internal const val KEY_OAUTH2_LOGIN_IN_PROGRESS = "Oauth2LoginInProgress"
internal const val KEY_OAUTH_SESSION_TYPE = "OauthSessionType"
internal const val KEY_OAUTH2_SESSION = "Oauth2Session"
internal const val KEY_CURRENTLY_OPEN_ARTICLE = "ArticleContext"
