/*
 * Opens a URLConnection for a URL; NewsNetworking accepts any implementation, including the Cronet
 * one.
 */
package fi.selbenix.maggio.library.news

import java.io.IOException
import java.net.URL
import java.net.URLConnection

interface NewsNetworkingConnectionProvider {
    @Throws(IOException::class)
    fun openConnection(url: URL): URLConnection
}
