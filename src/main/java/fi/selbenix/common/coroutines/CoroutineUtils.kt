package fi.selbenix.common.coroutines

import java.util.concurrent.Executor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlin.coroutines.CoroutineContext

/**
 * Launches a new coroutine to produce a deferred value within the outer scope.
 */
public fun <T> CoroutineScope.asyncWithOuterScope(block: suspend CoroutineScope.() -> T): Deferred<T> {
    // The deferred is a child of the receiver, so scope cancellation cancels it and its failure
    // cancels the scope.
    return async { block() }
}

/** The same as [CoroutineScope.asyncWithOuterScope], with the scope passed as an argument. */
@JvmName("asyncWithOuterScopeOf")
public fun <T> asyncWithOuterScope(scope: CoroutineScope, block: suspend CoroutineScope.() -> T): Deferred<T> =
    scope.asyncWithOuterScope(block)

/**
 * Launches a new coroutine to execute a sequential task within the outer scope.
 */
public fun CoroutineScope.launchWithOuterScope(block: suspend CoroutineScope.() -> Unit): Job {
    return launch { block() }
}

/** The same as [CoroutineScope.launchWithOuterScope], with the scope passed as an argument. */
@JvmName("launchWithOuterScopeOf")
public fun launchWithOuterScope(scope: CoroutineScope, block: suspend CoroutineScope.() -> Unit): Job =
    scope.launchWithOuterScope(block)

/**
 * Blocks the calling thread until block returns.
 */
public fun <T> runBlockingWithOuterScope(block: suspend CoroutineScope.() -> T): T = runBlocking {
    block()
}

public suspend fun <T> withOuterScopeContext(
    context: CoroutineContext,
    block: suspend CoroutineScope.() -> T,
): T = withContext(context) { block() }

@JvmName("withOuterScopeContextOf")
public suspend fun <T> CoroutineContext.withOuterScopeContext(block: suspend CoroutineScope.() -> T): T =
    withOuterScopeContext(this, block)

/**
 * Useful to set the CoroutineContext to a provided [Executor].
 */
public suspend fun <T> withExecutorContext(
    executor: Executor,
    block: suspend CoroutineScope.() -> T,
): T = withContext(executor.asCoroutineDispatcher()) {
    block()
}
