/*
 * Wraps each list API call in a deferred Single. It builds the request at subscription time,
 * downloads the response into memory, and turns failures into Failure values. getAll also parses
 * the body, while add and delete keep only success.
 */
package fi.selbenix.maggio.library.bookshelflist

import fi.selbenix.common.rx.DownloadError
import fi.selbenix.common.rx.UrlDownloadRequest
import fi.selbenix.common.rx.UrlSingleFactory
import io.reactivex.Single

/**
 * The list API's requests. Errors come as Failure: no token -> AuthenticationRequired, a failed
 * connection -> NetworkError, a status of 300 or more -> BadStatus (401 and 403 ->
 * AuthenticationRequired), an unreadable body -> BadData.
 */
internal class ListAPINetworking(
    private val api: ListAPI,
    private val urlSingleFactory: UrlSingleFactory,
    private val parser: ListAPIParser,
) {
    /** The items of the list and the response text (for the cache). */
    fun getAll(listId: String): Single<Pair<List<ListAPIItem>, String>> =
        request(Operation.GetAll) { api.getAllRequest() }.map { body ->
            try {
                // The raw body is returned with the items so the caller can cache it unparsed.
                parser.items(body, listId) to body
            } catch (e: Exception) {
                // Parser exceptions become BadData, so callers only see Failure types.
                throw Failure.BadData(Operation.GetAll, e)
            }
        }

    fun add(listId: String, itemId: String): Single<Unit> =
        request(Operation.Add(itemId)) { api.addRequest(listId, itemId, emptyMap<String, Any>()) }.map { }

    fun delete(listId: String, itemId: String): Single<Unit> =
        request(Operation.Delete(itemId)) { api.deleteRequest(listId, itemId) }.map { }

    private fun request(operation: Operation, makeRequest: () -> UrlDownloadRequest): Single<String> =
        Single.defer {
            val request = try {
                makeRequest()
            } catch (e: AuthenticationNotFoundException) {
                return@defer Single.error<String>(Failure.AuthenticationRequired(operation))
            }
            // Transport errors map to NetworkError for a DownloadError and to Unknown for anything
            // else. The status check below runs only on a received response.
            urlSingleFactory.makeMemorySingle(request)
                .onErrorResumeNext { error: Throwable ->
                    Single.error(if (error is DownloadError) Failure.NetworkError(operation, error) else Failure.Unknown(operation, error))
                }
                .map { response ->
                    when (response.statusCode) {
                        // 401 and 403 are matched before the range, so they become
                        // AuthenticationRequired rather than BadStatus. For example, 404 gives
                        // BadStatus(404), while 204 is decoded as UTF-8.
                        401, 403 -> throw Failure.AuthenticationRequired(operation)
                        in 300..999 -> throw Failure.BadStatus(operation, response.statusCode)
                        else -> String(response.bytes, Charsets.UTF_8)
                    }
                }
        }
}
