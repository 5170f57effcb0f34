package fi.selbenix.maggio.library.bookshelflist

/** Thrown when a list request is made without a signed-in user's token. */
class AuthenticationNotFoundException : Exception("No authentication for the list API")
