@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.coroutines2

import kotlinx.coroutines.COMPLETING_WAITING_CHILDREN
import kotlinx.coroutines.CompletedExceptionally
import kotlinx.coroutines.internal.ScopeCoroutine
import kotlinx.coroutines.internal.restoreThreadContext
import kotlinx.coroutines.internal.updateThreadContext
import kotlinx.coroutines.unboxState
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.probeCoroutineCreated
import kotlin.coroutines.resume

/**
 * Runs the block on the current thread up to its first suspension point,
 * with the completion's thread context installed.
 */
internal fun <T> (suspend () -> T).startCoroutineUndispatched(completion: Continuation<T>) {
    // Lets debug probes register the coroutine; the returned continuation is the one to resume.
    val currentContinuation = probeCoroutineCreated(completion)
    val result = try {
        val context = completion.context
        // Thread context elements are installed only for the synchronous part and restored even if
        // the block throws.
        val oldState = updateThreadContext(context, null)
        try {
            (this as Function1<Continuation<T>, Any?>).invoke(currentContinuation)
        } finally {
            restoreThreadContext(context, oldState)
        }
    } catch (exception: Throwable) {
        // A synchronous failure goes to the completion, not the caller.
        currentContinuation.resumeWith(Result.failure(exception))
        return
    }

    // On suspension the block resumes the continuation itself later.
    if (result !== COROUTINE_SUSPENDED) {
        @Suppress("UNCHECKED_CAST")
        currentContinuation.resume(result as T)
    }
}

/**
 * Runs the block with the given receiver on the current thread up to its first suspension point,
 * with the completion's thread context installed.
 */
fun <R, T> (suspend R.() -> T).startCoroutineUndispatched(receiver: R, completion: Continuation<T>) {
    val currentContinuation = probeCoroutineCreated(completion)
    val result = try {
        val context = completion.context
        val oldState = updateThreadContext(context, null)
        try {
            (this as Function2<R, Continuation<T>, Any?>).invoke(receiver, currentContinuation)
        } finally {
            restoreThreadContext(context, oldState)
        }
    } catch (exception: Throwable) {
        currentContinuation.resumeWith(Result.failure(exception))
        return
    }

    if (result !== COROUTINE_SUSPENDED) {
        @Suppress("UNCHECKED_CAST")
        currentContinuation.resume(result as T)
    }
}

/**
 * Runs the block in the scope's coroutine and returns its unboxed final state,
 * or [COROUTINE_SUSPENDED] when it suspended or still waits for children.
 */
internal fun <T, R> runUndispatchedResult(
    scope: ScopeCoroutine<T>,
    receiver: R,
    block: suspend R.() -> T
): Any? {
    // The scope is the continuation, so a later resume completes the scope.
    val result = try {
        (block as Function2<R, Continuation<T>, Any?>).invoke(receiver, scope)
    } catch (exception: Throwable) {
        // Wrapping the failure lets makeCompletingOnce treat it as a final state.
        CompletedExceptionally(exception)
    }
    if (result === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
    val state = scope.makeCompletingOnce(result)
    // Children are still running; the scope delivers the result when they finish.
    if (state === COMPLETING_WAITING_CHILDREN) return COROUTINE_SUSPENDED
    // A failed block or child is rethrown to the caller.
    if (state is CompletedExceptionally) throw state.cause
    return state.unboxState()
}
