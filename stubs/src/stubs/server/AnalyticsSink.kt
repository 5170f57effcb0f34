// Stand-in backend, analytics sink: any POST or PUT to a path starting with /analytics/ is answered
// with 200 "{}"; like every request it is kept in StubServer.received (method, host, path,
// headers, body), where tests read what the app's event loggers sent.
package stubs.server

import fi.iki.elonen.NanoHTTPD.Response
import fi.iki.elonen.NanoHTTPD.newFixedLengthResponse

object AnalyticsSink {
    fun register(server: StubServer) {
        val sink = StubServer.Route { newFixedLengthResponse(Response.Status.OK, "application/json", "{}") }
        server.route("POST", "/analytics/.*", sink)
        server.route("PUT", "/analytics/.*", sink)
    }
}
