/*
 * Declares one-shot suspending downloads and progress-reporting flows, each giving either an
 * in-memory result or one written to a destination file, as UrlAsyncFactory implements them.
 */
package fi.selbenix.common.coroutines

import fi.selbenix.common.rx.UrlDownloadRequest
import fi.selbenix.common.rx.UrlDownloadResponse
import kotlinx.coroutines.flow.Flow

interface UrlAsyncFactoryInterface {

	suspend fun makeMemory(url: String): UrlDownloadResponse.Memory
	suspend fun makeMemory(request: UrlDownloadRequest): UrlDownloadResponse.Memory
	suspend fun makeFile(request: UrlDownloadRequest): UrlDownloadResponse.File

	fun makeFileFlow(request: UrlDownloadRequest): Flow<AsyncDownloadEvent<UrlDownloadResponse.File>>
	fun makeMemoryFlow(request: UrlDownloadRequest): Flow<AsyncDownloadEvent<UrlDownloadResponse.Memory>>
}
