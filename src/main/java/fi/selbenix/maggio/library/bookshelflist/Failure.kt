/*
 * Typed failures, each tagged with the Operation that failed. Because they are Throwables, they
 * can be thrown or passed on as errors. Subclasses that wrap an exception take its localized
 * message first, then its plain message, and fall back to a fixed text when both are null.
 */
package fi.selbenix.maggio.library.bookshelflist

sealed class Failure(val operation: Operation) : Throwable() {

    class NetworkError(
        operation: Operation,
        exception: Throwable,
    ) : Failure(operation) {
        override val message = exception.localizedMessage ?: exception.message ?: "NetworkError: Unknown error"
    }

    class BadStatus(
        operation: Operation,
        val status: Int,
    ) : Failure(operation) {
        override val message = "Http: $status"
    }

    /**
     * Unlike NetworkError and Unknown, BadData keeps the wrapped exception as a public property.
     */
    class BadData(
        operation: Operation,
        val exception: Throwable,
    ) : Failure(operation) {
        override val message = exception.localizedMessage ?: exception.message ?: "Bad Data: Unknown error"
    }

    class Unknown(
        operation: Operation,
        exception: Throwable,
    ) : Failure(operation) {
        override val message = exception.localizedMessage ?: exception.message ?: "Unknown error"
    }

    class TooManyOperations(operation: Operation) : Failure(operation) {
        override val message = "Too many operations"
    }

    /**
     * It overrides no message, and the Throwable constructor gets none, so message is null.
     */
    class AuthenticationRequired(operation: Operation) : Failure(operation)

}
