/*
 * Refreshes the user's authorization token. It POSTs the profile's current Authorization header to
 * a refresh endpoint through the download queue, reads "refreshed_token" from the JSON reply and
 * stores it in the user profile. refresh calls completion with true only after the new token has
 * been stored. Every earlier exit calls it with false.
 */
package fi.selbenix.maggio.library.io

import fi.selbenix.common.Log
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.maggio.library.UserProfile
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONException
import org.json.JSONObject

class AuthorizationTokenRefresher(
    private val downloadQueue: IUrlDownloadQueue,
    private val userProfile: UserProfile,
    private val authorizationIdentifierProvider: () -> Any?
) {
    /**
     * getString throws when the key is missing, so a missing token and a null object both give
     * null here.
     */
    private fun getAuthToken(json: JSONObject?): String? {
        try {
            return json?.getString("refreshed_token")
        } catch (exception: JSONException) {
            return null
        }
    }

    /**
     * A null body or text that is not valid JSON both give null, so callers only need one null
     * check.
     */
    private fun getJSONResponse(jsonString: String?): JSONObject? {
        try {
            return jsonString?.let {
                JSONObject(it)
            }
        } catch (exception: JSONException) {
            return null
        }
    }

     fun refresh(completion: (Boolean) -> Unit) {
         // The identifier is put into the query as it stands, so a null from the provider becomes
         // the text "null".
         val requestUrl = try {
             URL("https://appdata.publisher.example/auth/v1/refreshtoken?identifier=${authorizationIdentifierProvider()}")
         } catch (exception: Exception) {
             Log.error(exception)
             completion(false)
             return
         }
        val refreshTokenDownload = downloadQueue.urlDownloadFactory.downloadToMemory(requestUrl)
        refreshTokenDownload.setRequestMethod(URLDownload.RequestMethod.POST)

        // This check comes before the listener is set and the download is queued, so no request
        // goes out without a header to refresh.
        if(userProfile.getAuthorization() != null)
            refreshTokenDownload.setRequestHeader("Authorization", userProfile.getAuthorization()!!)
        else  {
            Log.error("There is no authorization to be refreshed")
            completion(false)
            return
        }

        refreshTokenDownload.setListener(object : URLDownload.Listener() {
            override fun onCompletion(
                download: URLDownload,
                success: Boolean,
                exception: Exception?
            ) {
                if (!success) {
                    completion(false)
                    return
                }

                // Only 200 and 206 count as success. Any other status, including a redirect,
                // reports failure without reading the body.
                if(download.httpStatusCode != HttpURLConnection.HTTP_OK && download.httpStatusCode != HttpURLConnection.HTTP_PARTIAL) {
                    completion(false)
                    return
                }

                val responseJsonStr = download.downloadedBytes.toString(charset("UTF-8"))
                val authToken = getAuthToken(getJSONResponse(responseJsonStr))
                if (authToken != null) {
                    userProfile.setTokenAuthorization(authToken)
                    completion(true)
                } else {
                    completion(false)
                }
            }
        })

        // The download is queued only after the method, header and listener are set, so the result
        // always reaches completion.
        downloadQueue.queueDownload(refreshTokenDownload)

    }
}
