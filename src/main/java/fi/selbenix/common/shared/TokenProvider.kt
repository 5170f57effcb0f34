/*
 * Declares how callers ask for an access token asynchronously: they pass why a token is needed and
 * which operation asked, and get the token, or null, through the completion callback.
 */
package fi.selbenix.common.shared

import java.util.UUID

interface TokenProvider {
    sealed class RequestReason {
        class NoToken(val contentId: UUID? = null) : RequestReason()

        class NoEntitlements(val contentId: UUID? = null) : RequestReason()

        object NoAccess : RequestReason()
    }

    enum class TokenRequestTrigger {
        BOOK_DOWNLOAD,
        USER_RATINGS_POST,
        USER_RATINGS_GET,
        READING_LIST_SYNC,
        READING_POSITION_OPERATION,
        READ_BOOKS_LIST_SYNC,
        EDITION_DOWNLOAD,
        RECOMMENDATIONS,
        PLAYLISTS,
        PROTECTED_AUDIO
    }

    fun token(reason: RequestReason, trigger: TokenRequestTrigger, completion: (String?) -> Unit)

    val hasToken: Boolean
}
