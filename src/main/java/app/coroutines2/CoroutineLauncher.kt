/*
 * Starts suspending blocks and resumes continuations through their interceptor with cancellable
 * resumption. Any throwable raised while starting goes to the completion as a failure and is then
 * rethrown to the caller.
 */
package app.coroutines2

import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.internal.resumeCancellableWith
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.createCoroutineUnintercepted
import kotlin.coroutines.intrinsics.intercepted

@OptIn(InternalCoroutinesApi::class)
internal fun <T> (suspend () -> T).startCoroutineCancellable(completion: Continuation<T>) {
    try {
        // Creates the coroutine without interception, wraps it with the context's interceptor, and
        // resumes it with Unit so the block begins running.
        createCoroutineUnintercepted(completion).intercepted().resumeCancellableWith(Result.success(Unit))
    } catch (e: Throwable) {
        completion.resumeWithException(e)
    }
}

@OptIn(InternalCoroutinesApi::class)
internal fun <R, T> (suspend R.() -> T).startCoroutineCancellable(receiver: R, completion: Continuation<T>,
                                                                  onCancellation: ((cause: Throwable) -> Unit)? = null) {
    try {
        createCoroutineUnintercepted(receiver, completion).intercepted().resumeCancellableWith(Result.success(Unit))
    } catch (e: Throwable) {
        completion.resumeWithException(e)
    }
}

@OptIn(InternalCoroutinesApi::class)
internal fun Continuation<Unit>.resumeCancellable(completion: Continuation<*>) {
    try {
        // Failures here are reported to the separate completion, not to this continuation.
        intercepted().resumeCancellableWith(Result.success(Unit))
    } catch (e: Throwable) {
        completion.resumeWithException(e)
    }
}

/**
 * Resumes with a failure and then rethrows the same throwable, so this call never returns normally
 * despite its Unit type.
 */
fun <T> Continuation<T>.resumeWithException(e: Throwable): Unit =
    run { resumeWithExceptionAndRethrow(this, e) }

private fun <T> resumeWithExceptionAndRethrow(continuation: Continuation<T>, e: Throwable) {
    continuation.resumeWith(Result.failure(e))
    throw e
}
