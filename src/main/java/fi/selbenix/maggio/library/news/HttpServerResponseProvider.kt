/*
 * Handles a NanoHTTPD session, returning a response or null.
 */
package fi.selbenix.maggio.library.news

import fi.iki.elonen.NanoHTTPD.IHTTPSession
import fi.iki.elonen.NanoHTTPD.Response

interface HttpServerResponseProvider {
    fun handleRequest(session: IHTTPSession): Response?
}
