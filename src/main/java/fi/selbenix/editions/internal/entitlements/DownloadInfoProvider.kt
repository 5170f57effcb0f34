/*
 * Fetches an edition's download info as JSON from a URL built from the base address, the guid and
 * the accepted variants, and returns it as an RxJava Single. Free editions are requested first
 * without a token. Other editions first ask the TokenProvider for a token. HTTP outcomes become
 * DownloadInfoException subtypes. Expired, missing-entitlement and missing-token errors get one
 * new token request and one retry, and after that retry errors pass straight through.
 */
package fi.selbenix.editions.internal.entitlements

import android.net.Uri
import fi.selbenix.common.Log
import fi.selbenix.common.Optional
import fi.selbenix.common.extensions.token
import fi.selbenix.common.interfaces.AppdataNetworking
import fi.selbenix.common.rx.onErrorIfNotDisposed
import fi.selbenix.common.rx.onSuccessIfNotDisposed
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.editions.DownloadInfoException
import fi.selbenix.editions.DownloadInfoException.EntitlementsExpired
import fi.selbenix.editions.DownloadInfoException.InvalidEntitlements
import fi.selbenix.editions.DownloadInfoException.Network
import fi.selbenix.editions.DownloadInfoException.NoEntitlements
import fi.selbenix.editions.DownloadInfoException.NoToken
import fi.selbenix.editions.DownloadInfoException.Unknown
import io.reactivex.Single
import java.net.URL
import java.util.UUID

internal class DownloadInfoProvider(
    private val url: URL,
    private val appdataNetworking: AppdataNetworking,
    private val tokenProvider: TokenProvider,
    variants: Array<String>
) : EditionsDownloadInfoProvider {

    /**
     * Joined once at construction, so ["a", "b"] becomes "a,b" and is sent as the
     * accepted_variants query value on every request.
     */
    private val variants = variants.joinToString(separator = ",")

    override fun downloadInfo(
        guid: String,
        isAvailableFree: Boolean
    ): Single<DownloadInfo> {
        return if (isAvailableFree) {
            fetchDownloadInfoWithJwt(guid, jwt = null, canTryToUpdateJwt = true)
        } else {
            // A guid that is not a UUID only yields a null edition for the token request; the
            // download URL still uses the raw guid.
            val edition = try {
                UUID.fromString(guid)
            } catch (e: Throwable) {
                Log.warn(e)
                null
            }
            fetchDownloadInfoWithJwt(guid, TokenProvider.RequestReason.NoToken(edition), canTryToUpdateJwt = true)
        }
    }

    /**
     * Performs the request with the given token, or with no token when jwt is null, and routes any
     * failure through onFetchError.
     */
    private fun fetchDownloadInfoWithJwt(
        guid: String,
        jwt: String?,
        canTryToUpdateJwt: Boolean
    ): Single<DownloadInfo> =
        downloadInfo(guid, jwt).onErrorResumeNext {
            onFetchError(it, canTryToUpdateJwt, guid)
        }

    /**
     * Asks for a token first and then continues through fetchWithOptionalToken; the other overload
     * is chosen by the type of the second argument.
     */
    private fun fetchDownloadInfoWithJwt(
        guid: String,
        requestReason: TokenProvider.RequestReason,
        canTryToUpdateJwt: Boolean
    ): Single<DownloadInfo> =
        tokenProvider.token(requestReason, TokenProvider.TokenRequestTrigger.EDITION_DOWNLOAD).flatMap {
            fetchWithOptionalToken(guid, canTryToUpdateJwt, it)
        }

    private fun downloadInfo(guid: String, jwt: String? = null): Single<DownloadInfo> {
        // The request is built and queued anew on each subscription. The IfNotDisposed emitters
        // drop any completion that arrives after the subscriber has disposed.
        return Single.create { emitter ->
            val url = URL(
                Uri.parse(url.toString())
                    .buildUpon()
                    .appendPath("$guid.json")
                    .appendQueryParameter("accepted_variants", variants)
                    .build().toString()
            )
            val request = appdataNetworking.downloadToMemory(url)
            // When no token is given, no Authorization header is set, and the 400 check below
            // relies on that.
            if (jwt !== null) {
                request.setBearerToken(jwt)
            }
            request.setListener(object : URLDownload.Listener() {
                override fun onCompletion(download: URLDownload, success: Boolean, exception: Exception?) {
                    val bodyContent = download.responseAsUTF8String
                    // A missing body is reported as Network whatever the status code was.
                    if (bodyContent == null) {
                        val downloadInfoException = Network
                        emitter.onErrorIfNotDisposed(downloadInfoException)
                        return
                    }
                    // Integer division puts every status from 200 to 299 in the success branch,
                    // for example 204 / 100 = 2.
                    if (download.httpStatusCode / 100 == 2) {
                        when (val parsingResult = DownloadInfoParser.parse(bodyContent)) {
                            is DownloadInfoParser.Result.Ok -> {
                                emitter.onSuccessIfNotDisposed(parsingResult.downloadInfo)
                            }
                            is DownloadInfoParser.Result.ParsingFailed -> {
                                val downloadInfoException = Unknown
                                emitter.onErrorIfNotDisposed(downloadInfoException)
                            }
                            is DownloadInfoParser.Result.InvalidEntitlement -> {
                                val downloadInfoException = InvalidEntitlements
                                emitter.onErrorIfNotDisposed(downloadInfoException)
                            }
                        }
                    } else {
                        val downloadInfoException = when {
                            download.httpStatusCode == 401 -> EntitlementsExpired
                            download.httpStatusCode == 403 -> NoEntitlements
                            // A 400 counts as NoToken only if no Authorization header was sent, so
                            // a 400 on a request with a token becomes Unknown.
                            download.httpStatusCode == 400 && request.getRequestHeader("Authorization") == null -> NoToken
                            else -> Unknown
                        }
                        emitter.onErrorIfNotDisposed(downloadInfoException)
                    }
                }
            })
            appdataNetworking.queueDownload(request, true)
        }
    }

    //region Private
    private fun fetchWithOptionalToken(guid: String, canTryToUpdateJwt: Boolean, token: Optional<String?>): Single<DownloadInfo> {
        // An empty token fails with NoToken directly. This Single is not wrapped by onFetchError,
        // so it gets no further retry.
        val jwt = token.component1()
        return if (jwt != null) {
            fetchDownloadInfoWithJwt(guid, jwt, canTryToUpdateJwt)
        } else {
            Single.error(DownloadInfoException.NoToken)
        }
    }

    private fun onFetchError(
        e: Throwable,
        canTryToUpdateJwt: Boolean,
        guid: String
    ): Single<DownloadInfo> = when (e) {
        is EntitlementsExpired -> {
            // A 401 asks for a token with the NoAccess reason.
            retryIfPossible(canTryToUpdateJwt, e, guid, TokenProvider.RequestReason.NoAccess)
        }
        is NoEntitlements -> {
            val edition = try {
                UUID.fromString(guid)
            } catch (e: Throwable) {
                Log.warn(e)
                null
            }
            retryIfPossible(canTryToUpdateJwt, e, guid, TokenProvider.RequestReason.NoEntitlements(edition))
        }
        is NoToken -> {
            // Here the token reason carries no edition, unlike the NoEntitlements branch.
            retryIfPossible(canTryToUpdateJwt, e, guid, TokenProvider.RequestReason.NoToken())
        }
        is Network, is InvalidEntitlements, is Unknown -> {
            // These errors never lead to a new token request.
            Single.error(e)
        }
        else -> Single.error(e)
    }

    private fun retryIfPossible(
        canTryToUpdateJwt: Boolean,
        throwable: Throwable,
        guid: String,
        requestReason: TokenProvider.RequestReason,
    ): Single<DownloadInfo> =
        if (canTryToUpdateJwt) {
            // Passing false makes a second failure end in Single.error, so each downloadInfo call
            // retries at most once. For example, a free edition answered with 400 without a token
            // becomes NoToken, so a token is fetched. If the retry then gets 401, it fails with
            // EntitlementsExpired.
            fetchDownloadInfoWithJwt(guid, requestReason, canTryToUpdateJwt = false)
        } else {
            Single.error(throwable)
        }
    //endregion
}
