package fi.selbenix.common.urldownload

import fi.selbenix.common.interfaces.Cancelable
import org.chromium.net.UrlRequest

/** Lets a URLDownload cancel the Cronet request that currently runs it. */
internal class CancelableCronetRequest(private val request: UrlRequest) : Cancelable {
    override val isCanceled: Boolean get() = request.isDone

    override fun cancel() = request.cancel()
}
