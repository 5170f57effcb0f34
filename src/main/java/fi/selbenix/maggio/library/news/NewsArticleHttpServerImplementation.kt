/*
 * Adapts NanoHTTPD to HttpServerResponseProvider: each non-null session goes to the provider's
 * handleRequest, and a null session gets an empty 500 text/html response.
 */
package fi.selbenix.maggio.library.news

import fi.iki.elonen.NanoHTTPD
import fi.iki.elonen.NanoHTTPD.IHTTPSession
import fi.iki.elonen.NanoHTTPD.Response

public class NewsArticleHttpServerImplementation(
    private val responseProvider: HttpServerResponseProvider,
    port: Int,
) : NanoHTTPD(port) {

    override fun serve(session: IHTTPSession?): Response =
        session?.let { responseProvider.handleRequest(it) }
            ?: internalErrorResponseForNullSession()

    private fun internalErrorResponseForNullSession(): Response {
        return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/html", "")
    }
}
