/*
 * Keeps a user's bookmarks in sync with a remote endpoint, and keeps a local copy as JSON in
 * SharedPreferences under "saved_bookmarks", which the constructor reads back. load sends a GET,
 * using an ETag for If-None-Match, and stores the parsed list in _lastBookmarks. addBookmark and
 * removeBookmark send POST or DELETE requests and record the pending bookmark in the overlay
 * lists. They also raise editRequestsCount; while it is non-zero, load results are discarded and
 * refresh does nothing. getLastBookmarks merges the overlays with the cached list, so
 * isPageBookmarked reflects edits before the server confirms them. Each request carries a bearer
 * token; a 403 asks authorizationTokenRefresher for a new token and, on success, repeats the same
 * call.
 */
package fi.selbenix.maggio.library.bookmarks

import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken
import fi.selbenix.common.Log
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.editions.reader.bookmarks.BookmarksGateway
import fi.selbenix.editions.reader.bookmarks.BookmarksGateway.BookmarksGatewayCallback
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.io.AuthorizationTokenRefresher
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.Charset

class BookmarksProvider(
    private val url: URL,
    private val downloadQueue: IUrlDownloadQueue,
    private val preferences: SharedPreferences,
    private val userProfile: UserProfile,
    internal val authorizationTokenRefresher: AuthorizationTokenRefresher
) : BookmarksGateway {

    /**
     * Server list as last fetched or persisted; null until either source supplied one, and again
     * after clear. Callers read it through getLastBookmarks, which adds the pending edits on top.
     */
    private var _lastBookmarks: List<Bookmark>? = null

    /**
     * Set only after a 200/206 body was parsed; sent as If-None-Match, so a 304 reply falls into
     * the non-success branch and leaves the cache untouched.
     */
    private var eTag: String? = null
    /**
     * Overwritten by every load call; the listeners read this field rather than their own
     * argument, so whichever load ran last receives the results.
     */
    private lateinit var completion: (lastBookmarks: List<Bookmark>?) -> Unit
    // Number of add/remove requests in flight; load results are ignored while it is non-zero.
    internal var editRequestsCount: Int = 0

    /**
     * Bookmarks with a POST in flight, listed by getLastBookmarks ahead of the cached ones.
     */
    internal val bookmarksBeingAdded = arrayListOf<Bookmark>()
    /**
     * Bookmarks with a DELETE in flight, which getLastBookmarks hides from the cached list.
     */
    internal val bookmarksBeingRemoved = arrayListOf<Bookmark>()

    init {
        // Makes the stored list available at once, before any network load completes.
        loadPersistedBookmarks()
    }

    private fun createDownload(): URLDownload {
        val download: URLDownload = downloadQueue.urlDownloadFactory.downloadToMemory(url)
        val authorization = userProfile.getAuthorization()
        if (authorization != null) {
            download.setRequestHeader("Authorization","Bearer $authorization")
        } else {
            // The request is still returned and sent, just without an Authorization header.
            Log.error("Authorization token is needed to access bookmarks endpoint")
        }

        return download
    }

    private fun loadPersistedBookmarks() {
        val type = object : TypeToken<List<Bookmark>>() {}.type
        // When nothing is stored, getString yields null and Gson returns null for null input, so
        // the cache stays null.
        _lastBookmarks = Gson().fromJson(preferences.getString("saved_bookmarks", null), type)
    }

    private fun persistBookmarks() {
        // A null cache is written as the JSON literal null, which reads back as null.
        preferences.edit().putString("saved_bookmarks", Gson().toJson(_lastBookmarks)).apply()
    }

    override fun addBookmark(pageNumber: Int, title: String, issueUuid: String, completion: BookmarksGatewayCallback) {
        val download: URLDownload = createDownload()
        download.setRequestMethod(URLDownload.RequestMethod.POST)
        download.setContentType("application/json")

        download.setBytesToUpload(Gson().toJson(hashMapOf(
            "description" to title,
            "issue_uuid" to issueUuid,
            "page_number" to pageNumber
        )).toByteArray(Charset.forName("UTF-8")))

        // Local placeholder with no id, used only as the overlay entry and removal key.
        val bookmark = Bookmark(pageNumber = pageNumber, description = title, issueUuid = issueUuid, id = null)
        download.setListener(object: URLDownload.Listener() {
            override fun onCompletion(download: URLDownload, success: Boolean, error: Exception?) {
                // Decremented before the branches so that refresh() below can run when this was
                // the last pending edit.
                editRequestsCount--
                bookmarksBeingAdded.remove(bookmark)

                // Any 2xx counts, e.g. 201: 201 / 100 = 2. The reload then brings in the server's
                // copy of the new bookmark.
                if (success && (download.getHttpStatusCode() / 100) == 2) {
                    refresh()
                    completion.onRequestFinished(true)
                } else if (download.getHttpStatusCode() == HttpURLConnection.HTTP_FORBIDDEN) {
                    authorizationTokenRefresher.refresh { authTokenSuccess: Boolean ->
                        if (authTokenSuccess) {
                            // The repeated call raises the counter and re-adds the overlay entry,
                            // both of which were undone above.
                            addBookmark(pageNumber, title, issueUuid, completion)
                        } else {
                            Log.error("Authorization token failed with http status code: ${download.getHttpStatusCode()}")
                            completion.onRequestFinished(false)
                        }
                    }
                } else {
                    completion.onRequestFinished(false)
                }
            }
        })
        // Counter and overlay are updated before queueing, so a load that finishes meanwhile is
        // discarded.
        editRequestsCount++
        bookmarksBeingAdded.add(bookmark)
        downloadQueue.queueDownload(download)
    }

    /**
     * Leaves editRequestsCount and the stored preference as they are.
     */
    fun clear() {
        _lastBookmarks = null
        eTag = null
        bookmarksBeingAdded.clear()
        bookmarksBeingRemoved.clear()
    }

    /**
     * Example: cache [A, B], adding C, removing B gives [C, A]; added items come first. With a
     * null cache and pending edits, only the added items are returned.
     */
    fun getLastBookmarks(): List<Bookmark>? {
        if (bookmarksBeingAdded.isEmpty() && bookmarksBeingRemoved.isEmpty()) {
            return _lastBookmarks
        } else {
            val all = arrayListOf<Bookmark>()
            all.addAll(bookmarksBeingAdded)
            val lastBookmarks = _lastBookmarks ?: return all

            for (bookmark in lastBookmarks) {
                if (!bookmarksBeingRemoved.contains(bookmark)) {
                    all.add(bookmark)
                }
            }
            return all
        }
    }

    override fun isPageBookmarked(pageNumber: Int, issueUuid: String): Boolean {
        if (getLastBookmarks() == null) {
            return false
        } else {
            // Each call builds a new merged list while edits are pending.
            for (bookmark in getLastBookmarks()!!) {
                if (bookmark.issueUuid == issueUuid && bookmark.pageNumber == pageNumber) {
                    return true
                }
            }
        }
        return false
    }


    /**
     * Gson maps the JSON "bookmarks" array onto this list.
     */
    data class BookmarksResponse (@SerializedName("bookmarks") val bookmarks: List<Bookmark>)

    fun load(completion: (lastBookmarks: List<Bookmark>?) -> Unit
    ) {
        this.completion = completion

        val download: URLDownload = createDownload().also { download ->
            eTag?.let { download.setRequestHeader("If-None-Match", it)}
            download.setListener(object: URLDownload.Listener() {
                override fun onCompletion(aDownload: URLDownload, success: Boolean, error: Exception?) {
                    // Results are dropped while edits are pending, and completion is not called
                    // for this request.
                    if (editRequestsCount > 0) {
                        return
                    }

                    // Only 200 and 206 are parsed; a parse failure is logged and handled like an
                    // empty response.
                    val bookmarksResponse =
                        if (success
                            && (aDownload.getHttpStatusCode() == HttpURLConnection.HTTP_OK
                                    || aDownload.getHttpStatusCode() == HttpURLConnection.HTTP_PARTIAL)
                        ) {
                            try {
                                val type = object : TypeToken<BookmarksResponse>() {}.type
                                val response: BookmarksResponse? = Gson().fromJson(aDownload.getResponseAsUTF8String(), type)
                                eTag = aDownload.getEtag()
                                response
                            } catch (e: Exception) {
                                Log.error(e)
                                null
                            }
                        } else {
                            // A 403 starts a token refresh; after a successful refresh the same
                            // load is issued again.
                            if (aDownload.getHttpStatusCode() == HttpURLConnection.HTTP_FORBIDDEN) {
                                authorizationTokenRefresher.refresh { authTokenSuccess: Boolean ->
                                    if (authTokenSuccess) {
                                        load(completion)
                                    } else {
                                        Log.error("Authorization token failed with http status code: ${aDownload.getHttpStatusCode()}")
                                        this@BookmarksProvider.completion.invoke(getLastBookmarks())
                                    }
                                }
                            }
                            // Every other status, including 304, keeps the existing cache.
                            null
                        }

                    // Only freshly parsed data replaces the cache and is written to preferences.
                    if (bookmarksResponse != null) {
                        _lastBookmarks = bookmarksResponse.bookmarks
                        persistBookmarks()
                    }
                    // Called whether or not the fetch succeeded, always with the merged view.
                    this@BookmarksProvider.completion.invoke(getLastBookmarks())
                }
            })
        }
        downloadQueue.queueDownload(download)
    }

    /**
     * Calls from the add and remove listeners are skipped while other edits are still in flight.
     */
    fun refresh() {
        if (editRequestsCount > 0) {
            return
        }
        load({})
    }

    override fun removeBookmark(pageNumber: Int, issueUuid: String, completion: BookmarksGatewayCallback) {
        val download: URLDownload = createDownload()
        download.setRequestMethod(URLDownload.RequestMethod.DELETE)
        download.setContentType("application/json")

        // The body is a "deletions" array holding a single issue/page pair.
        download.setBytesToUpload(Gson().toJson(hashMapOf(
            "deletions" to listOf(hashMapOf(
                "issue_uuid" to issueUuid,
                "page_number" to pageNumber
            )))
        ).toByteArray(Charset.forName("UTF-8")))

        // Placeholder key for the removal overlay; the description is left empty.
        val bookmark = Bookmark(pageNumber = pageNumber, description = "", issueUuid = issueUuid, id = null)
        download.setListener(object: URLDownload.Listener() {
            override fun onCompletion(download: URLDownload, success: Boolean, error: Exception?) {
                // Decremented first so the refresh below is not blocked by this request.
                editRequestsCount--
                bookmarksBeingRemoved.remove(bookmark)

                if (success && (download.getHttpStatusCode() / 100) == 2) {
                    refresh()
                    completion.onRequestFinished(true)
                } else if (download.getHttpStatusCode() == HttpURLConnection.HTTP_FORBIDDEN) {
                    authorizationTokenRefresher.refresh { authTokenSuccess: Boolean ->
                        if (authTokenSuccess) {
                            removeBookmark(pageNumber, issueUuid, completion)
                        } else {
                            Log.error("Authorization token failed with http status code: ${download.getHttpStatusCode()}")
                            completion.onRequestFinished(false)
                        }
                    }
                } else {
                    completion.onRequestFinished(false)
                }
            }
        })
        // Registered before queueing, so the page disappears from getLastBookmarks right away.
        editRequestsCount++
        bookmarksBeingRemoved.add(bookmark)
        downloadQueue.queueDownload(download)
    }
}
