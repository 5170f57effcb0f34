package fi.selbenix.common

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asCoroutineDispatcher
import kotlin.coroutines.CoroutineContext

/** Dispatchers on the shared executors of [ExecutorPool]; [network] is for blocking I/O. */
object CoroutineContexts {
    val fs: CoroutineContext = ExecutorPool.fsExecutor.asCoroutineDispatcher()
    val network: CoroutineContext = Dispatchers.IO
    val cpu: CoroutineContext = ExecutorPool.cpuExecutor.asCoroutineDispatcher()
    val cpuPool: CoroutineContext = ExecutorPool.cpuPoolExecutor.asCoroutineDispatcher()
}
