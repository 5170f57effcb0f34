package fi.selbenix.maggio.library.login.authentication

/**
 * Which flow the user went to on the external authentication site; saved under
 * "OauthSessionType" in TemporaryObjectHolder when the flow opens.
 */
enum class OauthSessionType {
    LOGIN,
    REGISTRATION,
}
